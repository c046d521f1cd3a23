/*
 * Fixed message reporting that the configuration was reloaded.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadedLog : Thunk<String> { override fun invoke() = "Configuration reloaded" }
