/*
 * Runs one of five suspending jobs chosen by kind, so one class can be passed wherever a suspend
 * (CoroutineScope) -> Unit block is expected, such as a launch call. Kinds 0 to 2 drive scroll or
 * animation calls on host with index as the target, kind 3 loads data for an McpActivity and kind
 * 4 polls a ControlPanelActivity. Host is cast according to kind, so a host of the wrong type
 * fails with a ClassCastException only when the job is invoked.
 */
package app.scroll

import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.mcp.McpActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mcp.McpLoadTask

class ActivityLaunchCoroutine(
    val host: Any?,
    val index: Int,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * For kind 3, index is the value later compared with activity.generation to decide whether the
     * loaded result is still wanted.
     */
    constructor(index: Int, activity: McpActivity) : this(activity, index, 3)

    constructor(activity: ControlPanelActivity) : this(activity, 0, 4)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val pagerState = (host as c0.l0_2).r.a
                pagerState.c(u.t0_2.Default, b0.c0_2(pagerState, index, null))
            }
            1 -> {
                val scrollState = (host as r0.c4_2).a
                w.o1_2.b(scrollState, index - scrollState.a.g(), r0.r5_2.b)
            }
            2 -> t.c_2.c(
                host as t.c_2,
                index,
                t.d.n(
                    350,
                    0,
                    null,
                    6,
                ),
                null,
                12,
            )
            3 -> {
                val activity = host as McpActivity
                val uiState = activity.uiState
                // The load runs on Dispatchers.IO, and the state update below runs back on the
                // caller's context once withContext returns.
                val result = withContext(Dispatchers.IO, McpLoadTask(0, activity, null))

                // Only apply the result if no newer load has started meanwhile.
                if (index == activity.generation) {
                    val value = uiState.value
                    val retain = value.retainDetail
                    // Detail is kept only when retainDetail is set; otherwise it is cleared
                    // together with the loading flag.
                    uiState.value = value.copy(
                        result = result,
                        loading = false,
                        detail = if (retain) value.detail else null,
                    )
                }
            }
            else -> {
                val activity = host as ControlPanelActivity
                // Re-check every 2 seconds while the status stays "starting", at most 7 times.
                for (attempt in 0 until 7) {
                    // A null status also differs from "starting", so it ends the loop;
                    // refreshState runs after each delay, at most 7 times in all.
                    if (activity.tailscaleStatus.value?.state != "starting") break
                    delay(2000L)
                    activity.refreshState()
                }
            }
        }
    }
}
