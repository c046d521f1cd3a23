/*
 * Success case of AppsResult, holding the loaded apps list.
 */
package app.ui

import app.diagnostics.AppInfo

data class AppsSuccess(
    val apps: List<AppInfo>
) : AppsResult() {

    override fun toString(): String = "Success(apps=$apps)"
}
