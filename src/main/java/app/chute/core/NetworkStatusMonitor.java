package app.chute.core;

import app.util2.DumpSectionKt;

import com.CalreZa.KLNEKit.Utils.ValueSupplier;

import coroutines.CoroutineBuilders;

import flow.FlowAdapter;
import flow.FlowUtils;
import flow.MutableFlowState;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class NetworkStatusMonitor {

	public static int retries;
	public static boolean checking;
	public static final
	NetworkStatusMonitor Instance = new NetworkStatusMonitor();
	public static final MutableFlowState idleFlow;
	public static final MutableFlowState activeFlow;
	public static final
	MutableFlowState pendingFlow;
	public static final
	FlowAdapter pendingView;
	public static final FlowAdapter activeView;
	public static final Lazy lazyDelay;


	static {
		checking = false;
		// Starts as not idle, app active and nothing pending.
		idleFlow = FlowUtils.mutableStateFlow(Boolean.FALSE);

		activeFlow = FlowUtils.mutableStateFlow(Boolean.TRUE);

		pendingFlow = FlowUtils.mutableStateFlow(Boolean.FALSE);
		pendingView = new FlowAdapter(pendingFlow);
		activeView = new FlowAdapter(activeFlow);
		lazyDelay = DumpSectionKt.lazy(new ValueSupplier(28));
	}

	
	/**
	 * Waits one poll interval chosen from the flags, or returns COROUTINE_SUSPENDED to hand
	 * suspension to the caller.
	 */
	public static Object awaitPollDelay(boolean forceFastMode, boolean followUpCheck, SuspendLambda $completion) {
		boolean appIsActive = ((Boolean) activeFlow.getValue()).booleanValue();
		boolean deviceIdle = ((Boolean) idleFlow.getValue()).booleanValue();
		// A follow-up check always takes 1 s. An inactive app takes 15 s. An active, non-idle app
		// takes 2 s in fast mode and 5 s otherwise. Active and idle takes 1 s.
		long delayDuration;

// ========== Intervals  ===========
		if (followUpCheck) {
			delayDuration = 1000L;
		} else if (!appIsActive) {
			delayDuration = 15000L;
		} else if (!deviceIdle) {
			if (forceFastMode) {
				delayDuration = 2000L;
			} else {
				delayDuration = 5000L;
			}
		} else {
			delayDuration = 1000L;
		}

// ========== Dispatch  ===========
		if (!appIsActive) {
			// The wait is capped at delayDuration, and the null timeout result is not inspected.
			Object delayResult = CoroutineBuilders.withTimeoutOrNull(delayDuration, new WaitContinuation(2, null, 0), ($completion));
			if (delayResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
				return delayResult;
			}
		} else if (((Boolean) idleFlow.getValue()).booleanValue()) {
			Object activeDelayResult = CoroutineBuilders.delay(delayDuration, $completion);
			if (activeDelayResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
				return activeDelayResult;
			}
		} else {
			Object idleDelayResult = CoroutineBuilders.withTimeoutOrNull(delayDuration, new WaitContinuation(2, null, 1), ($completion));
			if (idleDelayResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
				return idleDelayResult;
			}
		}
		return Unit.INSTANCE;
	}

	public static void updatePendingFlag() {
		// Pending is true only when the device is idle and the app is active at once.
		boolean p = ((Boolean) idleFlow.getValue()).booleanValue() && ((Boolean) activeFlow.getValue()).booleanValue();
		MutableFlowState m = pendingFlow;
		m.updateState(null, p);
	}

}
