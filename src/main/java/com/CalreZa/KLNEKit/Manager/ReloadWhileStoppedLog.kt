/*
 * Fixed message for a reload request made while the engine is not running.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadWhileStoppedLog : Thunk<String> {
    override fun invoke() = "Configuration reload requested while the engine is not running"
}
