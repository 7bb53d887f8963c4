package ab;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ReceiveChannel;

public final class Channels {

   public static final void cancelConsumed(ReceiveChannel<?> channel, Throwable cause)
   {
       // Passes both arguments unchanged to ChannelsKt.cancelConsumed and adds nothing itself.
       ChannelsKt.cancelConsumed(channel, cause);
   }

}
