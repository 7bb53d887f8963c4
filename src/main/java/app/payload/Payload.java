/*
 * Immutable holder for one Message, built through PayloadBuilder and turned into bytes by the
 * messaging library; the message is null if the builder never set one.
 */
package app.payload;

import com.google.android.gms.internal.firebase_messaging.zze;
import com.google.android.gms.internal.firebase_messaging.zzs;

public final class Payload {

  private final Message message;
  /**
   * Shared instance built with no message set, so its message field is null.
   */
  private static final Payload DEFAULT = new PayloadBuilder().build();

  public static PayloadBuilder builder() {
    return new PayloadBuilder();
  }

  @zzs(zza = 1)
  public Message getMessage() {
    return message;
  }

  Payload(Message message) {
    this.message = message;
  }

  // Serialized by the messaging library's encoder
  public byte[] toByteArray() {
    return zze.zzc(this);
  }

  public static final class PayloadBuilder {
    private Message message = null;

    PayloadBuilder() {
    }

    public PayloadBuilder setMessage(Message message) {
      this.message = message;
      return this;
    }

    public Payload build() {
      return new Payload(message);
    }

  }
}
