package ab;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ReceiveChannel;

public final class j_2 {

   public static final void a(ReceiveChannel<?> t, Throwable e)
   {
       // Passes both arguments unchanged to ChannelsKt.cancelConsumed and adds nothing itself.
       ChannelsKt.cancelConsumed(t,e);
   }

}
