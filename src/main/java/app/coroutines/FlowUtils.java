package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

public final class FlowUtils {

  /**
   * These are thin static forwarders. The $this$ parameter is the receiver the call acts on.
   */
  public static final <T>Object collectFlow(FlowCollector<? super T> $this$collectFlow, ReceiveChannel<? extends T> flow, Continuation<? super Unit> continuation) {
    return FlowKt.emitAll($this$collectFlow, flow, continuation);
  }

  public static final void cancelCollector(FlowCollector<?> $this$cancelCollector) {
    FlowKt.ensureActive($this$cancelCollector);
  }

  public static final <T>Flow<T> produceFlow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
    return FlowKt.flow(block);
  }
}
