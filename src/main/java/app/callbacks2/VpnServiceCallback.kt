/*
 * Serves as a single-argument callback for a ChuteVpnService, with kind choosing the branch at
 * construction. Branches 1, 2 and 4 only launch coroutines on the service's scope, so invoke
 * returns Unit before that work runs. Branches 3 and 5 log the string at once.
 */
package app.callbacks2

import android.net.Network

import com.calreza.chute.vpn.ChuteVpnService

import kotlinx.coroutines.launch

class VpnServiceCallback(
    service: ChuteVpnService,
    val kind: Int
) : Function1<Any?, Any?> {

    val receiver = service

    override fun invoke(p1: Any?): Any? {
        // Every kind above 5 returns the stored policy group index for the given name and falls
        // back to 0; for example, p1 "main" reads key selected_policy_group_index_main.
        return when (kind) {
            0 -> {
                val packageManager = receiver.packageManager
                // getPackagesForUid returns null for an unknown uid, and orEmpty turns that into
                // an empty-list result.
                val packages = packageManager
                    .getPackagesForUid(p1 as Int)
                    .orEmpty()

                // When several packages share the uid, only the name that sorts first is reported.
                val packageName = packages.minOrNull()
                packageName?.let {
                    var info: Pair<String?, String?>? = null
                    try {
                        val appInfo = packageManager.getApplicationInfo(it, 0)
                        val sourceDir = appInfo.sourceDir
                        val label = runCatching { appInfo.loadLabel(packageManager).toString().trim() }
                            .getOrNull()
                        info = Pair(
                            sourceDir,
                            label?.takeIf { value -> value.isNotEmpty() }
                        )
                    } catch (e: Exception) {
                        // package vanished or is not visible: report it without details
                    }
                    listOf(
                        AndroidTunPackageMetadata(
                            it,
                            info?.first,
                            info?.second
                        )
                    )
                } ?: emptyList<Any>()
            }
            1 -> {
                receiver.scope.launch { receiver.onUnderlyingNetworkChanged(p1 as Network?) }
                Unit
            }
            2 -> {
                receiver.scope.launch { receiver.onWifiChanged(p1 as Boolean) }
                Unit
            }
            3 -> {
                receiver.log(p1 as String)
                Unit
            }
            4 -> {
                receiver.scope.launch(block = ServiceActionCoroutine(receiver, 0))
                Unit
            }
            5 -> {
                receiver.log(p1 as String)
                Unit
            }
            else -> receiver.settings.prefs.getInt("selected_policy_group_index_" + (p1 as String), 0)

        }
    }
}
