/*
 * Hosts the Compose UI and reconciles purchases whenever the activity returns to the foreground.
 * onCreate draws behind transparent system bars, then passes the container held by
 * MeldeliaApplication to MeldeliaApp inside the theme. onResume reaches that container's purchase
 * processor through a wrapper that turns any thrown Exception into a logged warning.
 */
package com.meldelia.app

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.meldelia.app.core.designsystem.theme.MeldeliaTheme
import com.meldelia.app.navigation.MeldeliaApp

class MainActivity : ComponentActivity() {
    private companion object {
        const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                // Only on API 26 does the navigation bar get an opaque black background; every
                // other API level keeps it transparent.
                SystemBarStyle.dark(android.graphics.Color.BLACK)
            } else {
                SystemBarStyle.dark(Color.TRANSPARENT)
            },
        )
        setContent {
            MeldeliaTheme {
                // This cast throws ClassCastException unless the manifest names
                // MeldeliaApplication as the application class.
                val application = application as MeldeliaApplication
                MeldeliaApp(
                    appContainer = application.appContainer,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so reconciliation repeats each time the user comes back, and a
        // failure is only logged.
        reconcilePurchasesOnActivityResume(
            reconcilePurchases = {
                val application = application as MeldeliaApplication
                application.appContainer.purchaseProcessor.onForeground()
            },
            onFailure = { failure ->
                Log.w(TAG, "Billing foreground reconciliation unavailable", failure)
            },
        )
    }
}
