/*
 * Serves as a one-argument callback whose behaviour depends on the constructor that built it. The
 * first constructor sets up saving a custom GeoIP or IP-ASN database URL into visible state and
 * shared preferences, followed by a success message through the host activity. The second forwards
 * a chosen RemoteDashboardProfile, together with a ProfileStore and five states, to
 * PolicyScreensKt.applyProfile. Both uses share six generic fields that invoke casts back to their
 * real types.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.ui3.PolicyScreensKt
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.R
import spinner.MessageType
import app.chute.core.GeoIpSource
import config.SettingsStore
import remote.dashboard.ProfileStore
import remote.dashboard.RemoteDashboardProfile

class CustomUrlCallback :
    Function1<Any?, Unit> {

    // 0: saves a custom database URL, 1: applies a selected profile.
    val kind: Int
    /**
     * arg1 to arg3 hold differently typed values per kind and are cast back in invoke. Both
     * constructors store MutableState values in arg4 to arg6.
     */
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?
    val arg4: MutableState<Any?>
    val arg5: MutableState<Any?>
    val arg6: MutableState<Any?>

    constructor(
        source: GeoIpSource,
        prefs: SettingsStore,
        host: GeoIpDatabaseActivity,
        geoIpUrlState: MutableState<Any?>,
        ipAsnUrlState: MutableState<Any?>,
        messageState: MutableState<Any?>,
    ) {
        this.kind = 0
        this.arg1 = source
        this.arg2 = prefs
        this.arg3 = host
        this.arg4 = geoIpUrlState
        this.arg5 = ipAsnUrlState
        this.arg6 = messageState
    }

    constructor(
        profiles: ProfileStore,
        first: MutableState<Any?>,
        second: MutableState<Any?>,
        third: MutableState<Any?>,
        fourth: MutableState<Any?>,
        fifth: MutableState<Any?>,
    ) {
        // This constructor stores first to third in arg4 to arg6, and fourth and fifth in arg2 and
        // arg3. invoke reads them back with the same mapping, so both places must change together.
        this.kind = 1
        this.arg1 = profiles
        this.arg4 = first
        this.arg5 = second
        this.arg6 = third
        this.arg2 = fourth
        this.arg3 = fifth
    }

    override fun invoke(url: Any?) {
        when (kind) {
            0 -> {
                val source = arg1 as GeoIpSource
                val prefs = arg2 as SettingsStore
                val host = arg3 as GeoIpDatabaseActivity
                val geoIpUrlState = arg4
                val ipAsnUrlState = arg5
                val messageState = arg6
                val url = url as String
                // Any source other than GeoIpSource.GEOIP is treated as IP-ASN.
                if (source == GeoIpSource.GEOIP) {
                    // The state keeps the URL as typed, while the preference stores it trimmed.
                    // For example, " x " shows with its spaces but is saved as "x".
                    geoIpUrlState.value = url
                    // apply() queues the preference write asynchronously instead of committing it
                    // synchronously.
                    prefs.preferences.edit().putString(
                        "geoip_custom_url",
                        url.trim()
                    ).apply()
                } else {
                    ipAsnUrlState.value = url
                    prefs.preferences.edit().putString(
                        "ipasn_custom_url",
                        url.trim()
                    ).apply()
                }
                // messageState is reset to null before the success message is shown, whichever
                // source was saved.
                messageState.value = null
                val message = host.getString(
                    R.string.geoip_custom_url_saved,
                    PermissionUtil.sourceLabel(
                        host,
                        source
                    )
                )
                GeoIpDatabaseActivity.showMessage(host, message, MessageType.SUCCESS)
            }
            else -> {
                val profiles = arg1 as ProfileStore
                val first = arg4
                val second = arg5
                val third = arg6
                val fourth = arg2 as MutableState<Any?>
                val fifth = arg3 as MutableState<Any?>
                // In this branch the argument is a profile, not a URL, despite the parameter name.
                val profile = url as RemoteDashboardProfile
                PolicyScreensKt.applyProfile(profiles, first, second, third, fourth, fifth, profile)
            }
        }
    }
}
