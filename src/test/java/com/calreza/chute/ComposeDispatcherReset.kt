package com.calreza.chute

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose keeps one AndroidUiDispatcher per JVM (AndroidUiDispatcher.Main) holding the Choreographer of the
 * first test, while Robolectric resets the Choreographer and drops the main looper's queue after every test.
 * Without this rule the first test that composes outside a ComposeTestRule leaves the dispatcher dead for the
 * rest of the JVM: later plain tests never recompose and later ComposeTestRule tests time out
 * ("Compose did not get idle after ... 60 SECONDS"). Use it as the outermost rule of every Compose test class.
 */
class ComposeDispatcherReset : ExternalResource() {
    override fun before() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    override fun after() {
        // run what the test left queued (e.g. GlobalSnapshotManager's apply) while the looper is still alive
        shadowOf(Looper.getMainLooper()).idle()
    }
}
