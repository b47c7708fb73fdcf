// Stand-in for Firebase App Check (com.google.firebase.appcheck), written for this project:
// only the members the app calls. It keeps what it is given and issues no tokens. No network.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    var providerFactory: AppCheckProviderFactory? = null
        private set
    private var tokenAutoRefresh = false

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    fun setTokenAutoRefreshEnabled(isTokenAutoRefreshEnabled: Boolean) {
        tokenAutoRefresh = isTokenAutoRefreshEnabled
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
