/*
 * Gives Java code three static wrappers over kotlinx.coroutines flow functions: build a flow from
 * a suspend block, drain a channel into a collector, and check a collector for cancellation. Each
 * forwards its arguments unchanged to FlowKt.
 */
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
   * These are thin static forwarders to FlowKt.
   */
  public static final <T>Object emitAll(FlowCollector<? super T> collector, ReceiveChannel<? extends T> channel, Continuation<? super Unit> continuation) {
    // Called from Java, a suspend function returns either its result or the coroutine suspension
    // marker, and this value is passed through untouched.
    return FlowKt.emitAll(collector, channel, continuation);
  }

  public static final void ensureActive(FlowCollector<?> collector) {
    FlowKt.ensureActive(collector);
  }

  public static final <T>Flow<T> produceFlow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
    return FlowKt.flow(block);
  }
}
