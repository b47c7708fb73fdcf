/*
 * Loads every stored semantic analysis, drops rows the mapper cannot convert, and passes each
 * remaining record through markStaleForCurrentInput with the given entries.
 */
package com.meldelia.app.data.semantic

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.model.SynchronicityEntry

suspend fun RoomSemanticAnalysisRepository.getCurrentAnalysesForEntries(
    entries: List<SynchronicityEntry>,
): List<SemanticAnalysisRecord> {
    val exactEntries = entries.toList()
    val entities = dao.getAll()
    return entities
        .mapNotNull { entity -> SemanticAnalysisMapper.toDomainOrNull(entity) }
        .map { record -> markStaleForCurrentInput(record, exactEntries, entities) }
}
