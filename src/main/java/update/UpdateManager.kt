package update

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

/** Holds the application context for the update check and logs the app's events. */
object UpdateManager {
    @SuppressLint("StaticFieldLeak")
    @Volatile
    var context: Context? = null

    /** Records an app event (such as an invalid licence certificate) with its parameters in the log. */
    fun log(event: String, params: Map<String, Any?>) {
        Log.i("ChuteUpdate", "$event $params")
    }
}
