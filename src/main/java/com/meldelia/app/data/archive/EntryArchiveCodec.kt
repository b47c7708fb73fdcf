/*
 * Writes synchronicity entries to an indented, versioned JSON archive and reads such an archive
 * back under strict, size-bounded validation. Decoding wraps the input in a character-counting
 * reader and streams the root object. Each entry is collected as raw text in RawArchiveEntry, and
 * only after format and version prove supported are the entries turned into SynchronicityEntry
 * values by parseEntry. Small sealed result types carry "deferred invalid" and "limit exceeded"
 * outcomes from the streaming pass to the final checks, so an unsupported format or version is
 * reported ahead of content errors. Decoding failures reach callers as EntryArchiveException
 * subtypes, except I/O and cancellation failures, which pass through unchanged.
 */
package com.meldelia.app.data.archive

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.validation.EntryValidationPolicy
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import java.io.FilterReader
import java.io.IOException
import java.io.Reader
import java.io.Writer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own; every encode or decode call creates its own JsonWriter or JsonReader
 * over the caller's stream.
 */
internal class EntryArchiveCodec {
    /**
     * The entry cap is checked before anything is written, so an oversized list leaves the writer
     * untouched. Root fields are written in the fixed order format, version, exportedAtEpochMs,
     * entries, followed by one trailing newline.
     */
    fun encode(writer: Writer, exportedAt: Instant, entries: List<SynchronicityEntry>) {
        if (entries.size > MAX_ENTRY_COUNT) entryLimitExceeded()
        val json = JsonWriter(writer).apply {
            this.strictness = Strictness.STRICT
            setIndent("  ")
            // JsonWriter drops a name whose value is null unless nulls are serialized; readEntry
            // requires every entry field to be present, so nullable fields must appear as explicit
            // nulls.
            serializeNulls = true
        }
        json.beginObject()
        json.name("format").value(FORMAT)
        json.name("version").value(VERSION)
        json.name("exportedAtEpochMs").value(exportedAt.toEpochMilli())
        json.name("entries").beginArray()
        entries.forEach { entry -> writeEntry(json, entry) }
        json.endArray()
        json.endObject()
        json.flush()
        // The newline goes straight to the underlying writer, after the JSON document is complete
        // and flushed.
        writer.write("\n")
        writer.flush()
    }

    /**
     * Catch order matters. MalformedJsonException and EOFException are IOException subtypes, so
     * they must be caught before the IOException clause to become InvalidArchive, while other I/O
     * failures from the caller's reader propagate. CancellationException must be caught before the
     * final Exception clause so cancellation is not mapped to InvalidArchive. Everything else,
     * such as JsonReader state errors, UUID parse failures or ZoneId failures, becomes
     * InvalidArchive.
     */
    fun decode(reader: Reader): EntryArchiveDocument =
        try {
            decodeDocument(CharacterBoundedReader(reader, MAX_ARCHIVE_CHARACTERS))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: EntryArchiveException) {
            throw failure
        } catch (failure: MalformedJsonException) {
            invalid()
        } catch (failure: EOFException) {
            invalid()
        } catch (failure: IOException) {
            throw failure
        } catch (failure: Exception) {
            invalid()
        }

    /**
     * Reads the root in one pass. A repeated known root field fails at once, while unknown root
     * fields are skipped and reported only after the unsupported check. After the loop the checks
     * run in this order: trailing content, missing fields, format and version, unknown fields, and
     * finally the values themselves.
     */
    private fun decodeDocument(reader: Reader): EntryArchiveDocument {
        val json = JsonReader(reader).apply { strictness = Strictness.STRICT }
        // Records which known root names have appeared; comparing it with ROOT_FIELDS at the end
        // detects missing fields.
        val rootFields = mutableSetOf<String>()
        var sawUnknownRootField = false
        var format: String? = null
        var version: Int? = null
        var exportedAt: ExportedAtReadResult? = null
        var entries: EntriesReadResult? = null

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            if (name !in ROOT_FIELDS) {
                sawUnknownRootField = true
                json.skipValue()
                continue
            }
            if (!rootFields.add(name)) invalid()
            // Validation errors are deferred until format and version are known; values of an
            // archive that is known to be unsupported are skipped so the unsupported error wins.
            val discriminatorsComplete = format != null && version != null
            // For example, with {"format": ..., "version": 2, "entries": [...]} the entries array
            // is skipped and unsupported() is raised later. If "entries" comes before "version",
            // it is read with deferred validation, so its errors are recorded instead of thrown.
            val discriminatorsUnsupported = discriminatorsComplete && (format != FORMAT || version != VERSION)
            // The discriminators themselves are read strictly: a non-string format or a version
            // such as 1.0 fails at once, even in an archive that would later prove unsupported.
            when (name) {
                "format" -> format = strictString(json)
                "version" -> version = strictInt(json)
                "exportedAtEpochMs" -> {
                    if (discriminatorsUnsupported) {
                        json.skipValue()
                        exportedAt = ExportedAtReadResult.DeferredInvalid
                    } else {
                        // Deferral applies only while format or version has not yet been seen.
                        exportedAt = readExportedAt(
                            json = json,
                            deferV1Validation = !discriminatorsComplete,
                        )
                    }
                }
                "entries" -> {
                    if (discriminatorsUnsupported) {
                        json.skipValue()
                        entries = EntriesReadResult.DeferredInvalid
                    } else {
                        entries = readEntries(
                            json = json,
                            deferV1Validation = !discriminatorsComplete,
                        )
                    }
                }
            }
        }
        json.endObject()
        // A strict reader either reports END_DOCUMENT here or fails on trailing content; both
        // outcomes end as InvalidArchive.
        if (json.peek() != JsonToken.END_DOCUMENT) invalid()
        // Checked before the format and version, so an archive missing a root field is invalid
        // rather than unsupported.
        if (rootFields != ROOT_FIELDS) invalid()

        // This check comes after the structural checks but before any value errors, which lets the
        // unsupported error win over deferred content errors.
        if (format != FORMAT || version != VERSION) unsupported()
        // Unknown root fields are only an error for archives of the supported format and version.
        if (sawUnknownRootField) invalid()

        // The exportedAtEpochMs branch always assigns a value, and the previous check proves that
        // branch ran, so the elvis only satisfies the nullable type.
        val rawExportedAt = exportedAt ?: invalid()
        val parsedExportedAt = when (rawExportedAt) {
            is ExportedAtReadResult.Raw -> Instant.ofEpochMilli(strictLong(rawExportedAt.epochMs))
            // A value deferred while the discriminators were unknown is raised now that the
            // archive is known to be supported.
            ExportedAtReadResult.DeferredInvalid -> invalid()
        }
        val entryReads = when (val result = entries ?: invalid()) {
            is EntriesReadResult.Values -> result.entries
            EntriesReadResult.DeferredInvalid -> invalid()
            EntriesReadResult.EntryLimitExceeded -> entryLimitExceeded()
        }
        // Each deferred per-entry error surfaces here, before any semantic parsing of the
        // remaining entries.
        val parsedEntries = entryReads.map { result ->
            when (result) {
                is EntryReadResult.Valid -> parseEntry(result.entry)
                EntryReadResult.DeferredInvalid -> invalid()
            }
        }
        // Ids are already checked to be canonical UUID text by parseEntry, so an exact string
        // comparison catches duplicates.
        if (parsedEntries.map { it.id }.toSet().size != parsedEntries.size) invalid()
        return EntryArchiveDocument(parsedExportedAt, parsedEntries)
    }

    /**
     * Field names must match ENTRY_FIELDS exactly; notes is written as "description" and people as
     * "witnesses".
     */
    private fun writeEntry(json: JsonWriter, entry: SynchronicityEntry) {
        json.beginObject()
        json.name("id").value(entry.id)
        json.name("eventAtEpochMs").value(entry.eventAt.toEpochMilli())
        json.name("eventZoneId").value(entry.eventZoneId)
        json.name("createdAtEpochMs").value(entry.createdAt.toEpochMilli())
        json.name("modifiedAtEpochMs").value(entry.modifiedAt.toEpochMilli())
        json.name("triggerEvent").value(entry.triggerEvent)
        json.name("matchingEvent").value(entry.matchingEvent)
        json.name("timeGapCategoryKey").value(entry.timeGap.category.storageKey)
        json.name("customTimeGapMs").nullableValue(entry.timeGap.customDuration?.toMillis())
        json.name("triggerTypeKey").value(entry.type.storageKey)
        json.name("matchingTypeKey").value(entry.matchingType.storageKey)
        json.name("sourceKey").value(entry.source.storageKey)
        json.name("triggerCustomType").nullableValue(entry.triggerCustomType)
        json.name("matchingCustomType").nullableValue(entry.matchingCustomType)
        json.name("customSource").nullableValue(entry.customSource)
        json.name("tags").writeStrings(entry.tags)
        json.name("significance").value(entry.significance)
        json.name("description").nullableValue(entry.notes)
        json.name("location").nullableValue(entry.location)
        json.name("witnesses").writeStrings(entry.people)
        json.endObject()
    }

    /**
     * nextString on a NUMBER token returns the literal text, which keeps large epoch values from
     * passing through a double. Only the token type is checked here; integer syntax is checked
     * later with strictLong.
     */
    private fun readExportedAt(
        json: JsonReader,
        deferV1Validation: Boolean,
    ): ExportedAtReadResult =
        if (json.peek() == JsonToken.NUMBER) {
            ExportedAtReadResult.Raw(json.nextString())
        } else if (deferV1Validation) {
            json.skipValue()
            ExportedAtReadResult.DeferredInvalid
        } else {
            invalid()
        }

    /**
     * Only the first problem is kept. After an invalid entry or the limit is hit, every later
     * element is skipped without further checks, but it is still consumed to keep the reader
     * aligned on the array. The collected list is cleared so it stops holding memory. For example,
     * an invalid entry at index 5 of a 20,000-element array yields DeferredInvalid, not
     * EntryLimitExceeded.
     */
    private fun readEntries(
        json: JsonReader,
        deferV1Validation: Boolean,
    ): EntriesReadResult {
        if (json.peek() != JsonToken.BEGIN_ARRAY) {
            if (deferV1Validation) {
                json.skipValue()
                return EntriesReadResult.DeferredInvalid
            }
            invalid()
        }
        val entries = mutableListOf<EntryReadResult>()
        var foundInvalidEntry = false
        var foundEntryLimitExceeded = false
        json.beginArray()
        while (json.hasNext()) {
            if (foundInvalidEntry || foundEntryLimitExceeded) {
                json.skipValue()
                continue
            }
            // entries holds only valid entries at this point, so exactly MAX_ENTRY_COUNT elements
            // are accepted and the next element trips the limit.
            if (entries.size >= MAX_ENTRY_COUNT) {
                if (!deferV1Validation) entryLimitExceeded()
                foundEntryLimitExceeded = true
                entries.clear()
                json.skipValue()
                continue
            }
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                if (deferV1Validation) {
                    foundInvalidEntry = true
                    entries.clear()
                    json.skipValue()
                    continue
                }
                invalid()
            }
            val entry = readEntry(
                json = json,
                deferV1Validation = deferV1Validation,
            )
            if (entry is EntryReadResult.Valid) {
                entries += entry
            } else {
                foundInvalidEntry = true
                entries.clear()
            }
        }
        json.endArray()
        return when {
            foundEntryLimitExceeded -> EntriesReadResult.EntryLimitExceeded
            foundInvalidEntry -> EntriesReadResult.DeferredInvalid
            else -> EntriesReadResult.Values(entries)
        }
    }

    /**
     * Every field is captured as raw text through nested helpers that share the local variables.
     * In non-deferred mode the first problem throws; in deferred mode it is recorded and the value
     * is skipped so parsing of the array can continue.
     */
    private fun readEntry(
        json: JsonReader,
        deferV1Validation: Boolean,
    ): EntryReadResult {
        val fields = mutableSetOf<String>()
        var id: String? = null
        var eventAt: String? = null
        var eventZoneId: String? = null
        var createdAt: String? = null
        var modifiedAt: String? = null
        var triggerEvent: String? = null
        var matchingEvent: String? = null
        var gapCategory: String? = null
        var customTimeGap: String? = null
        var triggerType: String? = null
        var matchingType: String? = null
        var source: String? = null
        var triggerCustomType: String? = null
        var matchingCustomType: String? = null
        var customSource: String? = null
        var tags: List<String>? = null
        var significance: String? = null
        var notes: String? = null
        var location: String? = null
        var people: List<String>? = null
        var foundInvalidField = false

        // Callers must invoke this while the reader is positioned at a field's value, after
        // nextName, so skipValue consumes exactly that value.
        fun recordInvalidField() {
            if (!deferV1Validation) invalid()
            foundInvalidField = true
            json.skipValue()
        }

        fun recordString(assign: (String) -> Unit) {
            if (json.peek() == JsonToken.STRING) assign(json.nextString()) else recordInvalidField()
        }

        fun recordNullableString(assign: (String?) -> Unit) {
            when (json.peek()) {
                JsonToken.NULL -> {
                    json.nextNull()
                    assign(null)
                }
                JsonToken.STRING -> assign(json.nextString())
                else -> recordInvalidField()
            }
        }

        fun recordRawNumber(assign: (String) -> Unit) {
            if (json.peek() == JsonToken.NUMBER) assign(json.nextString()) else recordInvalidField()
        }

        fun recordNullableRawNumber(assign: (String?) -> Unit) {
            when (json.peek()) {
                JsonToken.NULL -> {
                    json.nextNull()
                    assign(null)
                }
                JsonToken.NUMBER -> assign(json.nextString())
                else -> recordInvalidField()
            }
        }

        // Elements beyond maximumValues, or any element that is not a string, mark the field
        // invalid. The remaining elements are then skipped and nothing is assigned; for example,
        // with a limit of 10, an 11th tag does this.
        fun recordStrings(
            maximumValues: Int,
            assign: (List<String>) -> Unit,
        ) {
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                recordInvalidField()
                return
            }
            val values = mutableListOf<String>()
            var invalid = false
            json.beginArray()
            while (json.hasNext()) {
                if (invalid) {
                    json.skipValue()
                } else if (values.size >= maximumValues) {
                    if (!deferV1Validation) invalid()
                    foundInvalidField = true
                    invalid = true
                    values.clear()
                    json.skipValue()
                } else if (json.peek() == JsonToken.STRING) {
                    values += json.nextString()
                } else {
                    if (!deferV1Validation) invalid()
                    foundInvalidField = true
                    invalid = true
                    values.clear()
                    json.skipValue()
                }
            }
            json.endArray()
            if (!invalid) assign(values)
        }

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            // An unknown name, or a name repeated within one entry, is an invalid field; its value
            // is skipped in deferred mode.
            if (name !in ENTRY_FIELDS || !fields.add(name)) {
                recordInvalidField()
                continue
            }
            when (name) {
                "id" -> recordString { id = it }
                "eventAtEpochMs" -> recordRawNumber { eventAt = it }
                "eventZoneId" -> recordString { eventZoneId = it }
                "createdAtEpochMs" -> recordRawNumber { createdAt = it }
                "modifiedAtEpochMs" -> recordRawNumber { modifiedAt = it }
                "triggerEvent" -> recordString { triggerEvent = it }
                "matchingEvent" -> recordString { matchingEvent = it }
                "timeGapCategoryKey" -> recordString { gapCategory = it }
                "customTimeGapMs" -> recordNullableRawNumber { customTimeGap = it }
                "triggerTypeKey" -> recordString { triggerType = it }
                "matchingTypeKey" -> recordString { matchingType = it }
                "sourceKey" -> recordString { source = it }
                "triggerCustomType" -> recordNullableString { triggerCustomType = it }
                "matchingCustomType" -> recordNullableString { matchingCustomType = it }
                "customSource" -> recordNullableString { customSource = it }
                "tags" -> recordStrings(10) { tags = it }
                "significance" -> recordRawNumber { significance = it }
                "description" -> recordNullableString { notes = it }
                "location" -> recordNullableString { location = it }
                "witnesses" -> recordStrings(10) { people = it }
            }
        }
        json.endObject()
        // Every field must be present, including nullable ones. An entry that leaves out
        // "location" instead of writing null is invalid.
        if (fields != ENTRY_FIELDS) {
            if (!deferV1Validation) invalid()
            foundInvalidField = true
        }
        if (foundInvalidField) return EntryReadResult.DeferredInvalid
        // This point is reached only when every field was present and well-typed, so each required
        // local is set; the elvis branches only satisfy the nullable types.
        return EntryReadResult.Valid(RawArchiveEntry(
            id = id ?: invalid(),
            eventAtEpochMs = eventAt ?: invalid(),
            eventZoneId = eventZoneId ?: invalid(),
            createdAtEpochMs = createdAt ?: invalid(),
            modifiedAtEpochMs = modifiedAt ?: invalid(),
            triggerEvent = triggerEvent ?: invalid(),
            matchingEvent = matchingEvent ?: invalid(),
            timeGapCategoryKey = gapCategory ?: invalid(),
            customTimeGapMs = customTimeGap,
            triggerTypeKey = triggerType ?: invalid(),
            matchingTypeKey = matchingType ?: invalid(),
            sourceKey = source ?: invalid(),
            triggerCustomType = triggerCustomType,
            matchingCustomType = matchingCustomType,
            customSource = customSource,
            tags = tags ?: invalid(),
            significance = significance ?: invalid(),
            notes = notes,
            location = location,
            people = people ?: invalid(),
        ))
    }

    /**
     * Semantic validation, run only after the whole document has been read and the format and
     * version are confirmed.
     */
    private fun parseEntry(raw: RawArchiveEntry): SynchronicityEntry {
        // UUID.fromString accepts forms such as upper-case hex or "1-2-3-4-5". Requiring the round
        // trip to match keeps ids in canonical lower-case form.
        if (UUID.fromString(raw.id).toString() != raw.id) invalid()
        // The result is unused; the call exists only to throw for unknown or malformed zone ids,
        // and decode maps that failure to InvalidArchive.
        ZoneId.of(raw.eventZoneId)
        val eventAt = Instant.ofEpochMilli(strictLong(raw.eventAtEpochMs))
        val createdAt = Instant.ofEpochMilli(strictLong(raw.createdAtEpochMs))
        val modifiedAt = Instant.ofEpochMilli(strictLong(raw.modifiedAtEpochMs))
        // An equal modifiedAt and createdAt is allowed.
        if (modifiedAt < createdAt) invalid()
        val category = raw.timeGapCategoryKey.toEnum<TimeGapCategory>(TimeGapCategory::storageKey)
        val customDuration = raw.customTimeGapMs?.let { Duration.ofMillis(strictLong(it)) }
        // The Custom category requires a duration from 1 ms up to MAX_CUSTOM_DURATION. Every other
        // category requires customTimeGapMs to be null, so even a 0 sent with another category is
        // invalid.
        if (category == TimeGapCategory.Custom) {
            val duration = customDuration ?: invalid()
            if (duration.toMillis() !in 1L..EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis()) invalid()
        } else if (customDuration != null) {
            invalid()
        }
        val significance = strictInt(raw.significance)
        // 0 is accepted as a value alongside whatever isRatedSignificance admits.
        if (significance != 0 && !significance.isRatedSignificance()) invalid()
        val triggerType = raw.triggerTypeKey.toEnum<SynchronicityType>(SynchronicityType::storageKey)
        val matchingType = raw.matchingTypeKey.toEnum<SynchronicityType>(SynchronicityType::storageKey)
        val source = raw.sourceKey.toEnum<SynchronicitySource>(SynchronicitySource::storageKey)
        return SynchronicityEntry(
            id = raw.id,
            eventAt = eventAt,
            eventZoneId = raw.eventZoneId,
            createdAt = createdAt,
            modifiedAt = modifiedAt,
            triggerEvent = raw.triggerEvent,
            matchingEvent = raw.matchingEvent,
            timeGap = TimeGap(category, customDuration),
            type = triggerType,
            matchingType = matchingType,
            source = source,
            tags = raw.tags,
            significance = significance,
            notes = raw.notes,
            location = raw.location,
            people = raw.people,
            triggerCustomType = raw.triggerCustomType,
            matchingCustomType = raw.matchingCustomType,
            customSource = raw.customSource,
        )
    }

    /**
     * Raw keeps the epoch as unparsed number text; DeferredInvalid marks a wrong-typed or skipped
     * value whose error waits for the discriminator checks.
     */
    private sealed interface ExportedAtReadResult {
        data class Raw(val epochMs: String) : ExportedAtReadResult

        data object DeferredInvalid : ExportedAtReadResult
    }

    /**
     * Result of reading one entry, with validation errors held back while the format and version
     * are still unknown.
     */
    private sealed interface EntryReadResult {
        data class Valid(val entry: RawArchiveEntry) : EntryReadResult

        data object DeferredInvalid : EntryReadResult
    }

    /**
     * EntryLimitExceeded is kept apart from DeferredInvalid so that decodeDocument can raise the
     * dedicated limit error.
     */
    private sealed interface EntriesReadResult {
        data class Values(val entries: List<EntryReadResult>) : EntriesReadResult

        data object DeferredInvalid : EntriesReadResult

        data object EntryLimitExceeded : EntriesReadResult
    }

    /**
     * Numbers are stored as their literal JSON text and strings are unchecked; parseEntry is the
     * only consumer that turns them into typed values.
     */
    private data class RawArchiveEntry(
        val id: String,
        val eventAtEpochMs: String,
        val eventZoneId: String,
        val createdAtEpochMs: String,
        val modifiedAtEpochMs: String,
        val triggerEvent: String,
        val matchingEvent: String,
        val timeGapCategoryKey: String,
        val customTimeGapMs: String?,
        val triggerTypeKey: String,
        val matchingTypeKey: String,
        val sourceKey: String,
        val triggerCustomType: String?,
        val matchingCustomType: String?,
        val customSource: String?,
        val tags: List<String>,
        val significance: String,
        val notes: String?,
        val location: String?,
        val people: List<String>,
    )

    // Fails once more than maximumCharacters have been read; bulk reads are capped so that at most
    // one character beyond the limit is consumed.
    private class CharacterBoundedReader(
        reader: Reader,
        private val maximumCharacters: Long,
    ) : FilterReader(reader) {
        /**
         * Counts characters handed to the caller, not bytes from any underlying stream.
         */
        private var consumedCharacters = 0L

        override fun read(): Int {
            val value = super.read()
            if (value != -1) recordRead(1L)
            return value
        }

        override fun read(
            buffer: CharArray,
            offset: Int,
            length: Int,
        ): Int {
            // A zero-length request returns 0 without touching the wrapped reader.
            if (length == 0) return 0
            // For example, with a limit of 10 and 8 characters consumed, this is 3. A request for
            // 100 reads at most 3, and if all 3 arrive, 11 exceeds 10 and the read fails. Input of
            // exactly 10 characters never trips the limit. The result fits in Int because it never
            // exceeds length.
            val charactersUntilFailure = maximumCharacters - consumedCharacters + 1L
            val boundedLength = minOf(length.toLong(), charactersUntilFailure).toInt()
            val count = super.read(buffer, offset, boundedLength)
            if (count > 0) recordRead(count.toLong())
            return count
        }

        /**
         * The exception is thrown from inside a JsonReader read; decode rethrows
         * EntryArchiveException subtypes unchanged.
         */
        private fun recordRead(count: Long) {
            consumedCharacters += count
            if (consumedCharacters > maximumCharacters) throw EntryArchiveException.ArchiveSizeLimitExceeded()
        }
    }

    /**
     * Writes an explicit JSON null, which serializeNulls keeps in the output.
     */
    private fun JsonWriter.nullableValue(value: String?) {
        if (value == null) nullValue() else value(value)
    }

    private fun JsonWriter.nullableValue(value: Long?) {
        if (value == null) nullValue() else value(value)
    }

    /**
     * Elements are written in list order; readEntry caps them at 10 per array on decode.
     */
    private fun JsonWriter.writeStrings(values: List<String>) {
        beginArray()
        values.forEach { value(it) }
        endArray()
    }

    private fun strictString(json: JsonReader): String {
        if (json.peek() != JsonToken.STRING) invalid()
        return json.nextString()
    }

    /**
     * Returns the literal number text, so integer syntax and range are checked separately.
     */
    private fun rawNumber(json: JsonReader): String {
        if (json.peek() != JsonToken.NUMBER) invalid()
        return json.nextString()
    }

    private fun strictLong(json: JsonReader): Long = strictLong(rawNumber(json))

    private fun strictInt(json: JsonReader): Int = strictInt(rawNumber(json))

    /**
     * The pattern rejects forms such as "1.0", "1e3", "+1" and "007". Text that matches but
     * overflows, like "9223372036854775808", fails toLongOrNull.
     */
    private fun strictLong(value: String): Long {
        if (!INTEGER.matches(value)) invalid()
        return value.toLongOrNull() ?: invalid()
    }

    /**
     * For example, "2147483648" parses as a Long but falls outside the Int range, so it is
     * invalid.
     */
    private fun strictInt(value: String): Int {
        val parsed = strictLong(value)
        if (parsed !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) invalid()
        return parsed.toInt()
    }

    /**
     * Matching is on the exact storage key, case-sensitive; a key no constant has is invalid.
     */
    private inline fun <reified T : Enum<T>> String.toEnum(storageKey: (T) -> String): T =
        enumValues<T>().firstOrNull { storageKey(it) == this } ?: invalid()

    /**
     * Returning Nothing lets these helpers serve as the right-hand side of an elvis or as a when
     * branch.
     */
    private fun invalid(): Nothing = throw EntryArchiveException.InvalidArchive()

    private fun unsupported(): Nothing = throw EntryArchiveException.UnsupportedArchive()

    private fun entryLimitExceeded(): Nothing = throw EntryArchiveException.EntryLimitExceeded()

    companion object {
        const val FORMAT = "meldelia_entries"
        const val VERSION = 1
        // 25 × 1,024 × 1,024 = 26,214,400.
        const val MAX_ARCHIVE_BYTES = 25L * 1_024L * 1_024L
        // CharacterBoundedReader counts chars, so the byte-named figure is applied as a character
        // count.
        private const val MAX_ARCHIVE_CHARACTERS = MAX_ARCHIVE_BYTES
        // Shared by encode and decode; exactly this many entries is allowed.
        const val MAX_ENTRY_COUNT = 10_000

        private val ROOT_FIELDS = setOf(
            "format",
            "version",
            "exportedAtEpochMs",
            "entries",
        )

        // Matches optionally signed decimal integers without leading zeros: "0", "-42" and "-0"
        // pass, while "00" and "1.5" fail.
        private val INTEGER = Regex("-?(0|[1-9][0-9]*)")

        // Every name must appear once in each entry, nullable fields included; any other name
        // makes the entry invalid.
        private val ENTRY_FIELDS = setOf(
            "id",
            "eventAtEpochMs",
            "eventZoneId",
            "createdAtEpochMs",
            "modifiedAtEpochMs",
            "triggerEvent",
            "matchingEvent",
            "timeGapCategoryKey",
            "customTimeGapMs",
            "triggerTypeKey",
            "matchingTypeKey",
            "sourceKey",
            "triggerCustomType",
            "matchingCustomType",
            "customSource",
            "tags",
            "significance",
            "description",
            "location",
            "witnesses",
        )
    }
}
