package com.CalreZa.KLNEKit.Utils.Notification

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KLNotificationCenterTest {
    private class Recorder : KLNotificationDelegate {
        val received = mutableListOf<Pair<String, Map<String, Any?>>>()
        override fun receiveNotification(key: String, info: Map<String, Any?>) {
            received += key to info
        }
    }

    @Test
    fun postsReachEachRegisteredDelegateOnce() {
        val recorder = Recorder()
        KLNotificationCenter.register("core-a.one", recorder)
        KLNotificationCenter.register("core-a.one", recorder)
        KLNotificationCenter.register("core-a.two", recorder)

        KLNotificationCenter.post("core-a.one", mapOf("n" to 1))
        assertEquals(listOf("core-a.one" to mapOf<String, Any?>("n" to 1)), recorder.received)

        KLNotificationCenter.unregister("core-a.one", recorder)
        KLNotificationCenter.post("core-a.one", mapOf("n" to 2))
        KLNotificationCenter.post("core-a.two", mapOf("n" to 3))
        assertEquals(listOf(1, 3), recorder.received.map { it.second["n"] })

        assertTrue(KLNotificationCenter.hasObservers("core-a.two"))
        KLNotificationCenter.unregisterAll(recorder)
        assertFalse(KLNotificationCenter.hasObservers("core-a.two"))
    }
}
