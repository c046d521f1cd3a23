/*
 * A FlowCollector that handles each emitted value in one of eleven ways chosen by kind, casting
 * receiver and payload to whatever that kind expects. Several kinds keep event bookkeeping in a
 * buffer, counter or list and publish a flag derived from it. Others forward events to wizard
 * overlays, drive an offset animation, or throttle widget refreshes. Kinds 6 to 8 act as flow
 * operators that filter, capture or run a side block. A receiver or payload that does not match
 * its kind fails at the casts.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.animation.AnimatableOffset
import app.buffers.EventBuffer
import app.constraints.ConstraintResult
import app.constraints.ConstraintTracker
import app.flags.FlagCounter
import app.overlay.WizardState
import app.registry.Registry
import app.sync.SyncFlag
import app.configuration.WorkSpecRecord
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Flow collector whose behaviour is selected by [kind]. */
class StateCollector<T>(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?,
) : FlowCollector<T> {

    /**
     * Fixes kind 8, so block runs on each value before it is forwarded to receiver.
     */
    constructor(receiver: FlowCollector<T>, block: suspend (T) -> Unit) : this(receiver, 8, block)

    override suspend fun emit(value: T) {
        when (kind) {
            0 -> {
                val event = value as app.vpn2.ChuteVpnSnapshot
                val lastRefresh = receiver as kotlin.jvm.internal.Ref.LongRef
                val application = payload as ChuteApplication
                val now = android.os.SystemClock.elapsedRealtime()
                // A refresh happens only while RUNNING and once at least 60,000 ms have passed.
                // With element=100000, now=150000 is skipped; now=160000 refreshes and stores
                // 160000.
                if (event.status != app.vpn2.RunState.RUNNING || now - lastRefresh.element < 60_000L) return
                lastRefresh.element = now
                app.widget.WidgetRenderer.updateAllWidgets(application)
            }
            1 -> {
                // Each constraint result is passed to the tracker together with the fixed work
                // spec record.
                val constraint = value as ConstraintResult
                (receiver as ConstraintTracker).track(payload as WorkSpecRecord, constraint)
            }
            2 -> {
                val event = value as app.events.Event
                val collector = receiver as EventBuffer
                val flags = payload as FlagCounter
                // Events that match no case leave the buffer unchanged, but the mask below is
                // still recomputed and submitted.
                if (event is app.events.Loading || event is app.events.Added || event is app.events.Completed) collector.add(event)
                else if (event is app.events.Updated) collector.remove(event.start)
                else if (event is app.events.Cancelled) collector.remove(event.start)
                else if (event is app.events.Removed) collector.remove(event.start)
                else if (event is app.events.Failed) collector.remove(event.start)
                // Bits are Completed=1, Loading=2 and Added=4, ORed over the whole buffer. One
                // Loading plus one Added gives 6, and an empty buffer gives 0.
                var mask = 0
                for (i in 0 until collector.size) {
                    val item = collector.items[i] as app.events.Event
                    if (item is app.events.Loading) mask = mask or 2
                    else if (item is app.events.Completed) mask = mask or 1
                    else if (item is app.events.Added) mask = mask or 4
                }
                flags.sink.submit(mask)
            }
            3 -> {
                val offset = (value as app.shapes3.background.PackedOffset).packedValue
                val animatable = receiver as AnimatableOffset
                val scope = payload as kotlinx.coroutines.CoroutineScope
                // Launch only when both offsets are set and their low-half coordinates differ
                if ((animatable.value().packedValue and 0x7FFFFFFF_7FFFFFFFL) != 0x7FC00000_7FC00000L &&
                    (offset and 0x7FFFFFFF_7FFFFFFFL) != 0x7FC00000_7FC00000L &&
                    Float.fromBits((animatable.value().packedValue and 0xFFFFFFFFL).toInt()) !=
                        Float.fromBits((offset and 0xFFFFFFFFL).toInt())
                ) {
                    // When the condition holds, the snap runs in a new coroutine on scope, so emit
                    // does not wait for it; otherwise emit calls animateTo itself.
                    scope.launch { snapBlock(animatable, offset) }
                } else {
                    animatable.animateTo(app.shapes3.background.PackedOffset(offset))
                }
            }
            4 -> {
                val event = value as app.events.Event
                val wizard = receiver as WizardState
                if (event is app.events.Added) {
                    // The factory is created on the first Added and cached in wizard.factory.
                    // Every Added replaces current.value with a freshly created and bound
                    // instance.
                    val factory = wizard.factory ?: app.ui3.ensureOverlayChild(wizard.host).also { wizard.factory = it }
                    wizard.current.value = factory.create(wizard).also {
                        it.bind(
                            event,
                            wizard.options,
                            wizard.size,
                            wizard.radius,
                            wizard.colorState.value.value,
                            wizard.alphaState.value.alpha,
                            wizard.onInvalidate,
                        )
                    }
                } else if (event is app.events.Removed) {
                    // Removed and Failed dismiss the current instance if there is one, but
                    // current.value keeps pointing at it.
                    wizard.current.value?.dismiss()
                } else if (event is app.events.Failed) {
                    wizard.current.value?.dismiss()
                } else {
                    // Every other event type goes to the wizard's handler with the payload scope.
                    wizard.handler.emit(event, payload as kotlinx.coroutines.CoroutineScope)
                }
            }
            5 -> {
                val event = value as app.events.Event
                val overlay = receiver as app.overlay.WizardPage
                // Meta events go to handleMeta once the page is attached, and are emitted into
                // sink before that.
                if (event is app.events.Meta) {
                    if (overlay.attached) overlay.handleMeta(event)
                    else overlay.sink.emit(event)
                } else {
                    val view = payload as kotlinx.coroutines.CoroutineScope
                    // The handler is built on the first non-Meta event. Registry.attach runs
                    // before overlay.handler is set, and later events reuse the stored handler.
                    val handler = overlay.handler ?: run {
                        val options = overlay.options
                        val pipeline = overlay.pipeline
                        app.handlers.WizardHandler(pipeline, options).also { handler ->
                            app.registry.Registry.attach(overlay)
                            overlay.handler = handler
                        }
                    }
                    handler.emit(event, view)
                }
            }
            6 -> {
                val predicate = receiver as SuspendCheck
                // Values pass through while the predicate holds, and the first failing value ends
                // collection by throwing AbortFlowException owned by this collector.
                if (predicate.invoke(value)) (payload as FlowCollector<T>).emit(value)
                else throw AbortFlowException(this)
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val predicate = receiver as suspend (T) -> Boolean
                // Non-matching values are dropped. The first match is stored in the ObjectRef and
                // collection stops.
                if (predicate.invoke(value)) {
                    (payload as Ref.ObjectRef<T>).element = value
                    throw AbortFlowException(this)
                }
            }
            8 -> {
                val flow = receiver as FlowCollector<T>
                val block = payload as suspend (T) -> Unit
                // block finishes before the value is forwarded downstream.
                block(value)
                flow.emit(value)
            }
            9 -> {
                val event = value as app.events.Event
                val count = receiver as Ref.IntRef
                val state = payload as SyncFlag
                // Added adds one and Removed or Failed subtract one. The flag changes only when
                // the count crosses zero: 0 to 1 notifies, 1 to 2 does not.
                if (event is app.events.Added) count.element += 1
                else if (event is app.events.Removed) count.element -= 1
                else if (event is app.events.Failed) count.element -= 1
                val active = count.element > 0
                if (state.active != active) {
                    state.active = active
                    Registry.notifyChanged(state)
                }
            }
            else -> {
                // Completed events are added and Cancelled removes the entry equal to its start.
                // The state is true while the list is non-empty.
                val event = value as app.events.Event
                @Suppress("UNCHECKED_CAST")
                val interactions = receiver as java.util.ArrayList<Any?>
                if (event is app.events.Completed) interactions.add(event)
                else if (event is app.events.Cancelled) interactions.remove(event.start)
                (payload as MutableState<Boolean>).value = interactions.isNotEmpty()
            }
        }
    }
}
