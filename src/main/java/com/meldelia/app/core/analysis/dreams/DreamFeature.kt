/*
 * Lists fourteen dream features, each with a prefixed string key and a kind. Eight are motifs and
 * six are emotions, so code can filter features by kind.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamFeature(
    val storageKey: String,
    val kind: DreamFeatureKind,
) {
    /**
     * Each key's prefix, motif_ or emotion_, agrees with the kind given beside it.
     */
    Chased("motif_chased", DreamFeatureKind.Motif),
    Flying("motif_flying", DreamFeatureKind.Motif),
    Falling("motif_falling", DreamFeatureKind.Motif),
    Lost("motif_lost", DreamFeatureKind.Motif),
    School("motif_school", DreamFeatureKind.Motif),
    MissedTransport("motif_missed_transport", DreamFeatureKind.Motif),
    Trapped("motif_trapped", DreamFeatureKind.Motif),
    TeethLoss("motif_teeth_loss", DreamFeatureKind.Motif),
    Fear("emotion_fear", DreamFeatureKind.Emotion),
    Joy("emotion_joy", DreamFeatureKind.Emotion),
    Sadness("emotion_sadness", DreamFeatureKind.Emotion),
    Anger("emotion_anger", DreamFeatureKind.Emotion),
    Confusion("emotion_confusion", DreamFeatureKind.Emotion),
    Calm("emotion_calm", DreamFeatureKind.Emotion),
}
