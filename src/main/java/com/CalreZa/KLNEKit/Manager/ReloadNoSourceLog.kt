/*
 * Fixed message for a reload request on a profile with no #!MANAGED-CONFIG source.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadNoSourceLog : Thunk<String> {
    override fun invoke() = "Configuration reload requested, but this profile has no #!MANAGED-CONFIG source to re-read"
}
