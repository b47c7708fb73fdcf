/*
 * Exposes fixed composable lambdas as properties of a single object, so each call site reuses the
 * same lambda instance rather than building a new one on every recomposition. Two of them take a
 * LazyItemScope receiver and fit as lazy list item content; the search icon has no receiver and
 * can go into any composable slot.
 */
package com.meldelia.app.feature.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.ui.BrandHeader
import com.meldelia.app.core.ui.LoadingState

/**
 * Blocos composable estáticos usados por [TimelineScreen]: cabeçalho da marca, ícone de busca
 * e item de carregamento.
 */
internal object ComposableSingletons {

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val brandHeaderItem: @Composable LazyItemScope.() -> Unit = {
        BrandHeader()
    }

    /**
     * With a null contentDescription, accessibility services skip this icon, so any spoken label
     * has to come from the enclosing control.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_search),
            contentDescription = null,
        )
    }

    /**
     * The message is resolved from resources during composition, so it follows the current locale
     * and configuration.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingState(
            message = stringResource(R.string.timeline_loading),
            accent = MeldeliaAccent.Blue,
        )
    }
}
