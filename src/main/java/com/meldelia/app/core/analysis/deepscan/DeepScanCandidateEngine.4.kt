package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.AnalysisEntry
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry

class DeepScanCandidateEngine {

    private companion object

    /**
     * Groups the analysed entries by theme, source, person and location, then adds
     * recurrence drafts for frequent themes and association drafts for co-occurring pairs.
     */
    private suspend fun addSemanticDrafts(
        drafts: MutableList<CandidateDraft>,
        features: List<AnalysisEntry>,
        themesByEntry: Map<String, List<String>>,
        entryById: Map<String, SynchronicityEntry>,
        semanticsById: Map<String, SemanticAnalysisRecord>,
        aliases: AliasSet
    ) {
        val minimumSupport = PatternsAnalysisPolicy.production.associationMinimumOccurrences
        val themeGroups = LinkedHashMap<String, MutableSet<String>>()
        val sourceGroups = LinkedHashMap<String, MutableSet<String>>()
        val personGroups = LinkedHashMap<String, MutableSet<String>>()
        val locationGroups = LinkedHashMap<String, MutableSet<String>>()
        val themePairSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val sourceThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val personThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()
        val locationThemeSupport = LinkedHashMap<AssociationKey, MutableSet<String>>()

        features.forEachIndexed { index, entry ->
            checkCancellation(index)
            val entryId = entry.entryId
            // Entries with no themes still count toward the source, person and location groups,
            // but add no theme or pair support.
            val themes = themesByEntry[entryId].orEmpty()
            val source = entry.sourceEntry.source.storageKey
            sourceGroups.getOrPut(source) { linkedSetOf() }.add(entryId)
            entry.people.forEachIndexed { personIndex, person ->
                checkCancellation(personIndex)
                personGroups.getOrPut(person.normalizedKey) { linkedSetOf() }.add(entryId)
            }
            entry.location?.let { location ->
                locationGroups.getOrPut(location.normalizedKey) { linkedSetOf() }.add(entryId)
            }
            // An entry ID goes into each set at most once, so a theme, person or pair repeated
            // within one entry still adds only one to the support count.
            themes.forEachIndexed { themeIndex, theme ->
                checkCancellation(themeIndex)
                themeGroups.getOrPut(theme) { linkedSetOf() }.add(entryId)
                sourceThemeSupport.addSupport(AssociationKey(source, theme), entryId)
                entry.people.forEachIndexed { personIndex, person ->
                    checkCancellation(personIndex)
                    personThemeSupport.addSupport(
                        AssociationKey(person.normalizedKey, theme),
                        entryId
                    )
                }
                entry.location?.let { location ->
                    locationThemeSupport.addSupport(
                        AssociationKey(location.normalizedKey, theme),
                        entryId
                    )
                }
                // Pairs each theme with every theme listed after it in the same entry.
                for (right in themeIndex + 1 until themes.size) {
                    // This counts from zero for each left-hand theme.
                    checkCancellation(right - themeIndex - 1)
                    themePairSupport.addSupport(AssociationKey(theme, themes[right]), entryId)
                }
            }
        }

        // Sorting by theme keeps the draft order the same from run to run, whatever order the
        // entries arrived in.
        themeGroups.toSortedMap().entries.forEachIndexed { index, (theme, support) ->
            checkCancellation(index)
            // The same minimum occurrence count applies to every recurrence and association draft.
            if (support.size >= minimumSupport) {
                drafts += candidateDraft(
                    DeepScanCandidateKind.THEME_RECURRENCE,
                    "theme:$theme",
                    aliases.sanitize(theme),
                    support.size.toDouble() / features.size.toDouble(),
                    support.sorted(),
                    entryById,
                    semanticsById
                )
            }
        }
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.THEME_RELATIONSHIP,
            "themes",
            themePairSupport,
            themeGroups,
            themeGroups,
            { key ->
                "${aliases.sanitize(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.SOURCE_THEME,
            "source",
            sourceThemeSupport,
            sourceGroups,
            themeGroups,
            { key -> "${key.first} + ${aliases.sanitize(key.second)}" },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        // getValue throws if a person key has no alias, so the alias set must cover every person
        // key seen above.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.PERSON_THEME,
            "person",
            personThemeSupport,
            personGroups,
            themeGroups,
            { key ->
                "${aliases.people.getValue(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
        // Location aliases have the same rule: every location key must have one.
        addObservedAssociations(
            drafts,
            DeepScanCandidateKind.LOCATION_THEME,
            "location",
            locationThemeSupport,
            locationGroups,
            themeGroups,
            { key ->
                "${aliases.locations.getValue(key.first)} + ${aliases.sanitize(key.second)}"
            },
            features.size,
            minimumSupport,
            entryById,
            semanticsById
        )
    }

}
