/*
 * Runs one of two save callbacks, chosen by index, when a value arrives. Index 1 comes from the
 * database-type constructor: it writes a custom URL into the GeoIP or IP-ASN state and
 * preferences, clears the status and shows a success notice. Index 0 comes from the other
 * constructor: it hands the received RemoteProfile and the stored states to applyProfile.
 */
package app.remote

import app.chute.core.DatabaseType
import app.labels.labelFor
import app.settings.AppSettings
import app.ui2.NoticeType
import app.util2.applyProfile
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.R
import u0.v0_2

/**
 * What each field holds depends on the index. With index 0, source is the store, preferences is
 * the fifth state and activity is the dialog state. With index 1 they hold the database type, the
 * settings and the activity.
 */
internal class CustomUrlSaveAction private constructor(
    private val index: Int,
    private val source: Any?,
    private val geoIpUrlState: v0_2,
    private val ipAsnUrlState: v0_2,
    private val statusState: v0_2,
    private val preferences: Any?,
    private val activity: Any?,
) : Function1<Any?, Unit> {

    constructor(
        databaseType: DatabaseType,
        appSettings: AppSettings,
        geoIpActivity: GeoIpDatabaseActivity,
        geoIpUrlState: v0_2,
        ipAsnUrlState: v0_2,
        statusState: v0_2,
    ) : this(
        1, databaseType, geoIpUrlState, ipAsnUrlState, statusState, appSettings, geoIpActivity,
    )

    constructor(
        store: RejectionCounterMapper,
        widgetBoxFactory: v0_2,
        statusMessage: v0_2,
        profilesState: v0_2,
        savingState: v0_2,
        showCustomUrlDialogState: v0_2,
    ) : this(
        0, store, widgetBoxFactory, statusMessage, profilesState, savingState, showCustomUrlDialogState,
    )

    override fun invoke(value: Any?) {
        when (index) {
            0 -> {
                val profile = value as RemoteProfile
                val showCustomUrlDialogState = activity as v0_2
                applyProfile(
                    source as RejectionCounterMapper,
                    geoIpUrlState, ipAsnUrlState, statusState, preferences as v0_2,
                    showCustomUrlDialogState, profile,
                )
            }
            else -> {
                val databaseType = source as DatabaseType
                val appSettings = preferences as AppSettings
                val useGeoIpDatabaseActivity = activity as GeoIpDatabaseActivity
                // The state keeps the text as typed, while the preference stores it trimmed, so "
                // abc " shows with its spaces but is saved as "abc".
                val url = value as String
                // Every type other than GEOIP is treated as IP-ASN.
                if (databaseType == DatabaseType.GEOIP) {
                    geoIpUrlState.value = url
                    appSettings.prefs.edit().putString("geoip_custom_url", url.trim()).apply()
                } else {
                    ipAsnUrlState.value = url
                    appSettings.prefs.edit().putString("ipasn_custom_url", url.trim()).apply()
                }
                statusState.value = null
                val message = useGeoIpDatabaseActivity.getString(
                    R.string.geoip_custom_url_saved,
                    labelFor(useGeoIpDatabaseActivity, databaseType),
                )
                GeoIpDatabaseActivity.showNotice(useGeoIpDatabaseActivity, message, NoticeType.SUCCESS)
            }
        }
    }
}
