/*
 * Keeps a Compose state in step with whether the system lets this app post notifications. A
 * request to turn them on goes to the runtime permission prompt where needed; any other request
 * goes to the system's notification page for this package. The state is read again in onCreate, on
 * each onResume and after the permission prompt returns.
 */
package com.calreza.chute

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.language.LocaleSettings

/**
 * Settings screen for notifications.
 */
class NotificationSettingsActivity : ComponentActivity() {

    /** Whether notifications are currently enabled for the app. */
    val notificationEnabled = mutableStateOf<Boolean?>(true)

    /**
     * Registered as a property initializer, before the activity is created, as the result API
     * requires. The granted flag is ignored and the state is read from the system instead.
     */
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        refreshNotificationState()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so the first frame shows the real value rather than the initial
        // true.
        refreshNotificationState()
        enableEdgeToEdge()
        setContent {
            NotificationSettingsScreen(this)
        }
    }

    /**
     * Picks up changes the user made on the system page that openNotificationSettings opened.
     */
    override fun onResume() {
        super.onResume()
        refreshNotificationState()
    }

    fun refreshNotificationState() {
        notificationEnabled.value = NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    /**
     * Turning notifications on asks for POST_NOTIFICATIONS first where the system needs it (API 33 on);
     * otherwise, and to turn them off, the system page is opened.
     */
    fun setNotificationsAllowed(allowed: Boolean) {
        if (allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            openNotificationSettings()
        }
    }

    fun openNotificationSettings() {
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    }
}
