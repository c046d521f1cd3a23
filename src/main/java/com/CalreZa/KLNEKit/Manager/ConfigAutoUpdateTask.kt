/*
 * On each timer run, reads the current configuration under the KLRunManager lock, then passes it
 * to checkAndUpdateConfig after the lock is released; a null configuration skips the call.
 */
package com.CalreZa.KLNEKit.Manager

import java.util.TimerTask

class ConfigAutoUpdateTask : TimerTask() {
    override fun run() {
        KLRunManager.checkAndUpdateConfig(
            synchronized(KLRunManager) {
                KLRunManager.currentConfigurationInternal
            } ?: return
        )
    }
}
