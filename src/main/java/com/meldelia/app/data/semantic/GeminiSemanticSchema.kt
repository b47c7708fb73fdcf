/*
 * Builds the instruction string that tells the Gemini model which enum each structured output
 * field must use and which uppercase constant names are allowed. It joins a field-to-enum mapping
 * list and a list of enum vocabularies, each with "; ", and wraps them in one fixed sentence.
 * enumVocabulary renders one enum from its declared constants.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.AnalysisConfidence
import com.meldelia.app.core.analysis.semantic.ExplanationCategory
import com.meldelia.app.core.analysis.semantic.ExposureSource
import com.meldelia.app.core.analysis.semantic.LanguageCommonnessClass
import com.meldelia.app.core.analysis.semantic.OrdinalLevel
import com.meldelia.app.core.analysis.semantic.ReasonCode
import com.meldelia.app.core.analysis.semantic.RelatedEntryRelationship
import com.meldelia.app.core.analysis.semantic.Relevance
import com.meldelia.app.core.analysis.semantic.RetrospectiveMatch
import com.meldelia.app.core.analysis.semantic.SemanticSimilarity
import com.meldelia.app.core.analysis.semantic.Specificity
import com.meldelia.app.core.analysis.semantic.ThemeBreadth

/**
 * The only state is the string held by lazy, which is built on first access under lazy's default
 * synchronized mode and reused after that.
 */
object GeminiSemanticSchema {
    // Tells the model which enum each output field uses and lists every allowed value.
    val outputVocabularyInstruction: String by lazy {
        // Each entry is comma-separated field paths, a colon, then an enum name, and "[]" marks
        // list elements. For example, "candidateExplanations[].relevance:Relevance" maps each
        // explanation's relevance to Relevance. The model links these names to vocabularies only
        // by their text.
        val fieldMappings = listOf(
            "semanticSimilarity:SemanticSimilarity",
            "matchSpecificity,triggerSpecificity:Specificity",
            "languageCommonnessClass,baseRateClass:LanguageCommonnessClass",
            "themeBreadth:ThemeBreadth",
            "interpretationFlexibility,contextPredictability,primingPotential:OrdinalLevel",
            "exposureSources[]:ExposureSource",
            "retrospectiveMatch:RetrospectiveMatch",
            "retrospectiveMatchConfidence,analysisConfidence,candidateExplanations[].confidence,relatedEntries[].confidence:" +
                "AnalysisConfidence",
            "candidateExplanations[].category:ExplanationCategory",
            "candidateExplanations[].relevance:Relevance",
            "candidateExplanations[].reasonCodes[],reasonCodes[],relatedEntries[].reasonCodes[]:ReasonCode",
            "relatedEntries[].relationship:RelatedEntryRelationship",
        ).joinToString("; ")
        // The name strings are written by hand, so each must match the names in the mappings
        // above.
        val vocabularies = listOf(
            enumVocabulary<SemanticSimilarity>("SemanticSimilarity"),
            enumVocabulary<Specificity>("Specificity"),
            enumVocabulary<LanguageCommonnessClass>("LanguageCommonnessClass"),
            enumVocabulary<ThemeBreadth>("ThemeBreadth"),
            enumVocabulary<OrdinalLevel>("OrdinalLevel"),
            enumVocabulary<RetrospectiveMatch>("RetrospectiveMatch"),
            enumVocabulary<AnalysisConfidence>("AnalysisConfidence"),
            enumVocabulary<Relevance>("Relevance"),
            enumVocabulary<ExposureSource>("ExposureSource"),
            enumVocabulary<ExplanationCategory>("ExplanationCategory"),
            enumVocabulary<ReasonCode>("ReasonCode"),
            enumVocabulary<RelatedEntryRelationship>("RelatedEntryRelationship"),
        ).joinToString("; ")
        "Use only these uppercase enum values. Field mappings: $fieldMappings. Allowed values: $vocabularies."
    }

    /**
     * Reified T lets enumValues list the constants in declaration order. For an enum declaring LOW
     * and HIGH with name "OrdinalLevel", this yields "OrdinalLevel=LOW|HIGH". Because it uses each
     * constant's name, renaming a constant changes the prompt text.
     */
    private inline fun <reified T : Enum<T>> enumVocabulary(name: String): String =
        "$name=${enumValues<T>().joinToString("|") { it.name }}"
}
