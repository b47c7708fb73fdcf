/*
 * Registers the App Check debug provider factory on the default FirebaseAppCheck instance and
 * turns on automatic token refresh.
 */
package com.meldelia.app

import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory

internal fun installFirebaseAppCheck() {
    FirebaseAppCheck.getInstance().run {
        installAppCheckProviderFactory(DebugAppCheckProviderFactory.getInstance())
        setTokenAutoRefreshEnabled(true)
    }
}
