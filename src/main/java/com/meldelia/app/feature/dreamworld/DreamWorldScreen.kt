/*
 * Renders the dream world screen from a DreamWorldUiState: a loading view, an error view with
 * retry, an empty state that offers a new dream, or an interactive native map when the snapshot
 * holds dreams. The map composable owns all interaction state (selection, open detail, browse
 * sheet, hint, render failure) and pushes payload and selection into a DreamMapSurface wrapped in
 * AndroidView. The surface reports taps and render failures back through two callbacks, which
 * drive the detail sheet and the error fallback. The surface is switched active or inactive to
 * follow the host lifecycle, and closed when Compose releases it.
 */
package com.meldelia.app.feature.dreamworld

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState

/**
 * Chooses the body from the state and always overlays a back button in the top-start corner; the
 * map is shown only for Content whose snapshot dreamCount is above zero, while a count of zero
 * shows the empty state.
 */
@Composable
fun DreamWorldScreen(
    state: DreamWorldUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onNewDream: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, Content with a dreamCount of 3 sets this true, so the back button gets a
    // translucent circular backdrop that keeps it readable over the map; the other states leave it
    // bare.
    val showsMap = state is DreamWorldUiState.Content && state.snapshot.dreamCount > 0
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (state) {
            DreamWorldUiState.Loading -> LoadingState(
                message = stringResource(R.string.dream_world_loading),
                modifier = Modifier.padding(16.dp),
                accent = MeldeliaAccent.Violet,
            )
            DreamWorldUiState.Error -> ErrorState(
                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                title = stringResource(R.string.dream_world_error_title),
                body = stringResource(R.string.dream_world_error_body),
                actionLabel = stringResource(R.string.retry),
                onAction = onRetry,
                modifier = Modifier.padding(16.dp),
            )
            is DreamWorldUiState.Content -> if (state.snapshot.dreamCount == 0) {
                EmptyState(
                    icon = ImageVector.vectorResource(R.drawable.ic_gemini_sparkle),
                    title = stringResource(R.string.dream_world_empty_title),
                    body = stringResource(R.string.dream_world_empty_body),
                    actionLabel = stringResource(R.string.navigation_new_entry),
                    onAction = onNewDream,
                    modifier = Modifier.padding(16.dp),
                    accent = MeldeliaAccent.Teal,
                )
            } else {
                DreamWorldFilamentMap(state.payload)
            }
        }
        // Declared after the content inside the Box, so it is drawn above whichever state is
        // showing.
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                .then(if (showsMap) Modifier.background(MeldeliaColors.surface.copy(alpha = 0.86f), CircleShape) else Modifier),
        ) { DreamWorldBackIcon() }
    }
}

/**
 * Hosts the native map with overlay controls and two modal sheets; a render failure swaps the
 * whole map for an error view until the user retries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DreamWorldFilamentMap(payload: DreamWorldRendererPayload) {
    // Read during composition because stringResource cannot be called inside the non-composable
    // semantics block below.
    val mapAccessibility = stringResource(R.string.dream_world_map_accessibility)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Kept in state so the lifecycle effect restarts whenever the surface is created or released.
    var nativeView by remember { mutableStateOf<DreamMapSurface?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var detailId by remember { mutableStateOf<String?>(null) }
    var browse by remember { mutableStateOf(false) }
    var showHint by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Used as the key around AndroidView; each increment forces a new surface to be built.
    var renderKey by remember { mutableIntStateOf(0) }
    // Null when no detail is open or when the open id is missing from the current payload.
    val detailNode = payload.nodes.firstOrNull { it.id == detailId }
    // Runs on first composition and whenever the payload changes, clearing ids that no longer
    // match any node so the sheets and the surface never refer to a removed node.
    LaunchedEffect(payload) {
        if (selectedId != null && payload.nodes.none { it.id == selectedId }) selectedId = null
        if (detailId != null && detailNode == null) detailId = null
    }
    // Re-registers whenever the owner or the surface changes; each registration captures the
    // surface that existed at that moment, and disposal removes the observer and deactivates that
    // same surface.
    DisposableEffect(lifecycleOwner, nativeView) {
        val view = nativeView
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) view?.setActive(true)
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) view?.setActive(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Syncs the new surface at once: active only if the lifecycle is already at least RESUMED.
        view?.setActive(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer); view?.setActive(false) }
    }

    // Retry clears the flag and bumps renderKey, so the key block below recreates the AndroidView
    // and its factory runs again.
    if (failed) {
        ErrorState(
            icon = ImageVector.vectorResource(R.drawable.ic_warning),
            title = stringResource(R.string.dream_world_render_error_title),
            body = stringResource(R.string.dream_world_render_error_body),
            actionLabel = stringResource(R.string.retry),
            onAction = { failed = false; renderKey += 1 },
            modifier = Modifier.padding(16.dp),
        )
        // Returning early also skips both sheets while the error is shown.
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Bumping renderKey recreates the native map view after a render failure.
        key(renderKey) {
            // The factory runs once per renderKey; a tap callback opens the detail sheet for the
            // tapped id and closes browsing. update pushes the latest payload and selection on
            // each recomposition. onRelease clears nativeView only if it still points at this
            // instance, so a surface built after a key bump is not dropped.
            AndroidView(factory = { context ->
                DreamMapSurface(context, payload, { selectedId = it; detailId = it; browse = false }, { failed = true })
                    .also { nativeView = it }
            }, modifier = Modifier.fillMaxSize().testTag("dream-world-map").semantics { contentDescription = mapAccessibility }, update = {
                it.updatePayload(payload); it.setSelected(selectedId)
            }, onRelease = { it.close(); if (nativeView === it) nativeView = null })
        }
        Column(Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
            // Shows the dream count next to the number of nodes in the payload.
            Text(stringResource(R.string.dream_world_count, payload.dreamCount, payload.nodes.size), modifier = Modifier.background(MeldeliaColors.surface.copy(alpha = 0.88f), RoundedCornerShape(12.dp)).padding(12.dp), color = MeldeliaColors.textPrimary)
            OutlinedButton(onClick = { browse = true }, modifier = Modifier.sizeIn(minHeight = 48.dp)) { DreamWorldBrowseLabel() }
            // Resets the surface and clears both the selection and the open detail.
            OutlinedButton(onClick = { nativeView?.reset(); selectedId = null; detailId = null }, modifier = Modifier.sizeIn(minHeight = 48.dp)) { DreamWorldResetLabel() }
        }
        // The dismissal is held in remembered state, so the hint stays hidden only while this
        // composable remains in composition.
        if (showHint) Row(Modifier.align(Alignment.BottomCenter).padding(16.dp).background(MeldeliaColors.surface.copy(alpha = 0.90f), RoundedCornerShape(16.dp)).padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.dream_world_gesture_hint), Modifier.weight(1f), color = MeldeliaColors.textPrimary)
            IconButton(onClick = { showHint = false }) { DreamWorldHintIcon() }
        }
    }
    // Rows are keyed by node id, which the lazy list requires to be unique; the list is capped at
    // 480 dp so long payloads scroll inside the sheet.
    if (browse) ModalBottomSheet(onDismissRequest = { browse = false }, containerColor = MeldeliaColors.surface) { Text(stringResource(R.string.dream_world_browse), Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MeldeliaColors.textPrimary); LazyColumn(Modifier.fillMaxWidth().sizeIn(maxHeight = 480.dp)) { items(payload.nodes.size, key = { payload.nodes[it].id }) { index -> DreamWorldBrowseItem(index, payload.nodes, nativeView, selectedId, detailId, browse) } }; Spacer(Modifier.height(20.dp)) }
    // Suppressed while browsing, so at most one modal sheet is open at a time; dismissing it
    // clears both the detail and the selection.
    if (detailNode != null && !browse) {
        val node = detailNode
        ModalBottomSheet(onDismissRequest = { detailId = null; selectedId = null }, containerColor = MeldeliaColors.surface) {
            Column(Modifier.fillMaxWidth().sizeIn(maxHeight = 540.dp).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(node.label, color = MeldeliaColors.textPrimary); Text(node.kind, color = MeldeliaColors.textSecondary)
                // The when names all three DreamOrbTone values with no else branch, mapping the
                // tone for the node's valence to a localized label.
                val tone = when (DreamOrbColor.toneFor(node.valence)) { DreamOrbTone.Positive -> stringResource(R.string.dream_world_tone_positive); DreamOrbTone.MixedOrUnclear -> stringResource(R.string.dream_world_tone_mixed_or_unclear); DreamOrbTone.Difficult -> stringResource(R.string.dream_world_tone_difficult) }
                Text(stringResource(R.string.dream_world_tone, tone), color = MeldeliaColors.textSecondary); Text(stringResource(R.string.dream_world_appearances, node.frequency), color = MeldeliaColors.textPrimary); Text(stringResource(R.string.dream_world_supporting_dreams, node.dreams.size), color = MeldeliaColors.textPrimary)
                node.evidence.forEach { Text(it, color = MeldeliaColors.textSecondary) }
                // For each edge that touches this node, the other endpoint's label is shown; for
                // example, an edge with a = n1 and b = n2 viewed from n2 looks up n1. Edges whose
                // other endpoint is not in the payload are skipped silently.
                payload.edges.filter { it.a == node.id || it.b == node.id }.forEach { edge -> payload.nodes.firstOrNull { it.id == if (edge.a == node.id) edge.b else edge.a }?.let { Text(stringResource(R.string.dream_world_connection, it.label, edge.kind), color = MeldeliaColors.textSecondary) } }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Takes the list and an index rather than a node; tapping the row and the accessibility click
 * action both ask the surface to select the node, and the action returns true to report that it
 * was handled.
 */
@Composable
private fun DreamWorldBrowseItem(index: Int, nodes: List<DreamWorldRendererNode>, view: DreamMapSurface?, selected: String?, detail: String?, sheet: Boolean) {
    val node = nodes[index]
    val label = stringResource(R.string.dream_world_browse_item, node.label, node.kind, node.frequency)
    // Keyed by node id, so a row that is reused for a different node gets a fresh requester.
    val focusRequester = remember(node.id) { FocusRequester() }
    // Focus moves to this row only when it is the selected node, the sheet flag is false and no
    // detail is open; runCatching discards any exception thrown by requestFocus.
    LaunchedEffect(selected, sheet, detail, node.id) { if (selected == node.id && !sheet && detail == null) runCatching { focusRequester.requestFocus() } }
    Text(text = label, modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).semantics {
        contentDescription = label
        onClick(label = label, action = { view?.selectNode(node.id); true })
    }.sizeIn(minHeight = 56.dp).clickable { view?.selectNode(node.id) }.padding(horizontal = 20.dp, vertical = 12.dp), color = MeldeliaColors.textPrimary)
}

/**
 * These small helpers read their icon and string resources at the point of use, so each overlay
 * control stays a single call in the layout above.
 */
@Composable
private fun DreamWorldBackIcon() =
    Icon(ImageVector.vectorResource(R.drawable.ic_back), stringResource(R.string.back_content_description), tint = MeldeliaColors.textPrimary)

@Composable
private fun DreamWorldBrowseLabel() = Text(stringResource(R.string.dream_world_browse))

@Composable
private fun DreamWorldResetLabel() = Text(stringResource(R.string.dream_world_reset))

@Composable
private fun DreamWorldHintIcon() =
    Icon(ImageVector.vectorResource(R.drawable.ic_close), stringResource(R.string.dismiss_message), tint = MeldeliaColors.textPrimary)
