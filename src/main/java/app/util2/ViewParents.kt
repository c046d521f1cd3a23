/*
 * Finds a view's parent, falling back to a disjoint parent kept in a view tag, and runs licence
 * validation for a RenewalTrigger by building license, client, service and prefs objects from the
 * application context.
 */
package app.util2

import android.content.Context
import android.view.View
import android.view.ViewParent
import app.datastore.DataStoreBinding
import app.license.DeviceIdentity
import app.license.LicenceService
import app.license.LicenseClient
import app.license.LicenseManager
import app.license.LicenseManager2
import app.license.RenewalTrigger
import com.calreza.chute.R

object ViewParents {

    /**
     * Returns the view's parent, or the disjoint parent stored in its tag when it has none.
     */
    fun getDisjointParent(view: View): ViewParent? {
        val parentProp = view.parent
        if (parentProp != null)
            return parentProp
        // Only a tag that is a ViewParent is returned; a missing or differently typed tag gives
        // null.
        val tag = view.getTag(R.id.view_tree_disjoint_parent)
        return if (tag is ViewParent) tag else null
    }

    suspend fun fetchWith(context: Context, trigger: RenewalTrigger): Enum<*>? {
        val applicationContext = context.applicationContext

        // The !! throws when applicationContext is null; the result of getDeviceInfo is not kept.
        DeviceIdentity.getDeviceInfo(applicationContext!!)
        val license = LicenseManager(applicationContext)
        val api = LicenseClient(security = 2031, DataStoreBinding(applicationContext))
        val service = LicenceService(license, api)
        val fetch = LicenseCheckPrefs.getLicensePrefs(applicationContext)

        return LicenseManager2(license, service, fetch).validate(
            trigger
        )
    }
}
