/*
 * Hosts the app's navigation graph, passing the container through and making it fill the space it
 * is given.
 */
package com.meldelia.app.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meldelia.app.di.AppContainer

@Composable
fun MeldeliaApp(appContainer: AppContainer, modifier: Modifier = Modifier) {
    MeldeliaNavHost(appContainer, modifier.fillMaxSize())
}
