package app.coroutines;

import async.Continuation;
import base.Unit;
import functions.LockState;
import promise.MediaListTask;

public final class FlowUtils {

  /**
   * These are thin static forwarders. The $this$ parameter is the receiver the call acts on.
   */
  public static final <T>Object collectFlow(FlowCollector<? super T> $this$collectFlow, MediaListTask<? extends T> flow, Continuation<? super Unit> continuation) {
    return FlowCollect.collect($this$collectFlow, flow, continuation);
  }

  public static final void cancelCollector(FlowCollector<?> $this$cancelCollector) {
    CollectorCancel.cancel($this$cancelCollector);
  }

  public static final <T>Flow<T> produceFlow(LockState<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
    return FlowProducer.produce(block);
  }
}
