package com.calreza.chute.automation

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import android.widget.Toast
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.callbacks2.VpnController
import app.callbacks2.VpnReady

/**
 * Headless automation entry point. One [BroadcastReceiver] serves two producers, told apart by
 * intent action:
 *
 * - `START_VPN` / `STOP_VPN` / `TOGGLE_VPN` — the app's own broadcasts.
 * - `com.twofortyfouram.locale.intent.action.FIRE_SETTING` — a Tasker-style plugin fire, carrying
 *   the configured bundle and an optional RESULT_RECEIVER in the intent extras.
 *
 * Both paths run the same [VpnController] commands.
 */
class AutomationReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        if (intent == null) return
        val action = intent.action ?: return
        // Every automation action requires a Pro licence.
        val licensed = ChuteLicenseGate(
            LicenseManager(context),
            LicenseRecordCodec.getInstance(context),
        ).isLicensed()
        if (!licensed) {
            // The refusal toast is shown only once per install.
            val prefs = context.getSharedPreferences("chute_automation", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("chute_pro_refusal_shown", false)) {
                prefs.edit().putBoolean("chute_pro_refusal_shown", true).apply()
                Toast.makeText(
                    context.applicationContext,
                    context.getString(
                        R.string.lic_requires_pro,
                        context.getString(R.string.lic_feature_automation_title),
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
            // A refused Tasker fire still gets a result, reporting failure.
            if (action == "com.twofortyfouram.locale.intent.action.FIRE_SETTING") sendTaskerResult(intent, success = false)
            return
        }
        runAction(context, intent, action)
    }

    /** Runs the licensed [action]: the app's own broadcasts and the plug-in fire. */
    fun runAction(
        context: Context,
        intent: Intent,
        action: String,
    ) {
        when (action) {
            "com.calreza.chute.action.START_VPN" -> {
                // The tunnel is only started once VPN consent has been granted.
                if (VpnController.prepareConnection(context) == VpnReady) {
                    VpnController.startVpn(context, false)
                } else {
                    Log.w(
                        "AutomationReceiver",
                        "START_VPN ignored: VPN consent not granted, or the system is in lockdown",
                    )
                }
            }

            "com.calreza.chute.action.STOP_VPN" -> {
                VpnController.stopVpn(context)
            }

            "com.calreza.chute.action.TOGGLE_VPN" -> {
                toggleVpn(context)
            }

            "com.twofortyfouram.locale.intent.action.FIRE_SETTING" -> {
                val taskerAction =
                    intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
                        ?.getString("chute.action")
                when (taskerAction) {
                    "START" -> {
                        if (VpnController.prepareConnection(context) == VpnReady) {
                            VpnController.startVpn(context, false)
                        } else {
                            Log.w(
                                "AutomationReceiver",
                                "START_VPN ignored: VPN consent not granted, or the " +
                                    "system is in lockdown",
                            )
                        }
                    }

                    "STOP" -> {
                        VpnController.stopVpn(context)
                    }

                    "TOGGLE" -> {
                        toggleVpn(context)
                    }

                    else -> {
                        Log.w(
                            "AutomationReceiver",
                            "fireTaskerSetting ignored: unknown or missing chute.action",
                        )
                    }
                }
                // Success is reported whenever the bundle named an action.
                sendTaskerResult(intent, success = taskerAction != null)
            }
        }
    }

    /**
     * Stops the tunnel when the current state's ordinal is 1 or 2; otherwise starts it if VPN
     * consent is already granted, or opens [MainActivity] so consent can be given. The broadcast is
     * kept alive with `goAsync` while that launch is issued.
     */
    fun toggleVpn(context: Context) {
        when (VpnController.stateStore.value.status.ordinal) {
            1, 2 -> {
                VpnController.stopVpn(context)
            }

            else -> {
                if (VpnController.prepareConnection(context) == VpnReady) {
                    VpnController.startVpn(context, false)
                } else {
                    val pendingResult = goAsync()
                    val launch =
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        PendingIntent.getActivity(
                            context,
                            0,
                            launch,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ).send()
                    } else {
                        @Suppress("DEPRECATION")
                        context.startActivity(launch)
                    }
                    pendingResult.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Sends the host-supplied RESULT_RECEIVER (if any) a [Bundle] with the `RESULT_SUCCESS`
         * flag. Does nothing when the host supplied no receiver; a failed send is only logged.
         */
        fun sendTaskerResult(
            intent: Intent,
            success: Boolean,
        ) {
            val resultReceiver =
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<ResultReceiver>("com.twofortyfouram.locale.intent.extra.RESULT_RECEIVER") ?: return
            runCatching {
                val result = Bundle().apply { putBoolean("com.twofortyfouram.locale.intent.extra.RESULT_SUCCESS", success) }
                resultReceiver.send(Activity.RESULT_OK, result)
            }.onFailure { error ->
                Log.w("AutomationReceiver", "Tasker result receiver failed: ${error.message}")
            }
        }
    }
}
