/*
 * Hosts a single Compose screen. The base context is swapped for a localized one before the
 * activity is created, and onCreate then sets ContentHost as the content, passing the activity
 * itself.
 */
package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.ui3.ContentHost
import app.language.LocaleSettings
import notice.NoticeMessage

/**
 * contentState holds the notice the screen shows (null: none).
 */
class AppListActivity : ComponentActivity() {

    val contentState: MutableState<NoticeMessage?> = mutableStateOf(null)

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so every resource and string resolved later
        // comes from the localized context.
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ContentHost(this)
        }
    }
}
