/*
 * Runs one confirm-then-send step for a device command. It reads the device, action and label from
 * its intent, waits until it is resumed, and asks Confirm.identity for the screen lock. Only on
 * success does it post the command with the stored token. Every outcome ends in a toast and
 * finish(), so the activity does not stay on screen after the attempt.
 */
package com.melrelio.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Confirms a device command with the device's own screen lock
 * (fingerprint / face / PIN), then sends it.
 */
class ConfirmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing device or action closes the activity silently. The label only shapes the
        // prompt title, so "Confirm: this" is used when it is absent.
        val device = intent.getStringExtra(EXTRA_DEVICE) ?: run { finish(); return }
        val action = intent.getStringExtra(EXTRA_ACTION) ?: run { finish(); return }
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "this"

        lifecycleScope.launch {
            // Wait until resumed before prompting. The prompt goes with a destroyed activity, so a
            // recreated one (after a rotation) prompts again.
            lifecycle.withResumed {}

            // The call runs in lifecycleScope, so on P and later destroying the activity cancels
            // the suspended call and dismisses the biometric prompt with it.
            val proven = Confirm.identity(this@ConfirmActivity, "Confirm: $label", "Badde needs your fingerprint or PIN for this")
            if (!proven) {
                Toast.makeText(this@ConfirmActivity, "Cancelled.", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }

            val message = try {
                // A missing token becomes an ApiException with code 401, so it goes through the
                // same catch below and its message reaches the toast.
                val token = TokenStore(this@ConfirmActivity).token() ?: throw ApiException(401, "Please sign in again.")
                // The body sends confirmed=true next to the action and is posted to
                // /devices/{device}/commands.
                val body = JSONObject()
                    .put("action", action)
                    .put("confirmed", true)
                val r = ApiClient().post("/devices/$device/commands", token, body)
                // The server's result string becomes the toast text, with "Done." when that field
                // is absent.
                r.optString("result", "Done.")
            } catch (e: ApiException) {
                e.message ?: "That didn't work."
            }
            Toast.makeText(this@ConfirmActivity, message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    companion object {
        const val EXTRA_DEVICE = "device"
        const val EXTRA_ACTION = "action"
        const val EXTRA_LABEL = "label"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a Context that is not an
         * activity.
         */
        fun intent(c: Context, deviceId: String, action: String, label: String): Intent =
            Intent(c, ConfirmActivity::class.java)
                .putExtra(EXTRA_DEVICE, deviceId)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_LABEL, label)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
