/*
 * Shared helpers for the dream tests: DreamTestStore opens an in-memory Room database and adds
 * dream entries through the app's RoomEntryRepository, and awaitValue polls a state until a
 * condition holds. Each DreamTestStore opens its own database, so tests share no data.
 */
package com.meldelia.app.dreams

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.meldelia.app.core.model.CreateEntryCommand
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.validation.EntryValidator
import com.meldelia.app.data.local.MeldeliaDatabase
import com.meldelia.app.data.repository.RoomEntryRepository
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** An in-memory database with the app's entry repository, and dream entries made through it. */
internal class DreamTestStore {
    val context: Context = ApplicationProvider.getApplicationContext()
    val database: MeldeliaDatabase = Room.inMemoryDatabaseBuilder(context, MeldeliaDatabase::class.java).build()
    val entries = RoomEntryRepository(database, EntryValidator(), Clock.systemUTC())

    /**
     * Blocks until the repository returns the new entry's id. Title and reflection fill the first
     * two text fields, the narrative goes in the notes position, every dream is tagged "dream",
     * and day sets the date within one month, so a higher day is a later dream.
     */
    fun dream(title: String, narrative: String, day: Int, reflection: String = ""): String = runBlocking {
        entries.create(
            CreateEntryCommand(
                EntryValues(
                    LocalDate.of(2025, 1, day), LocalTime.NOON, "UTC", title, reflection,
                    TimeGap(TimeGapCategory.Unspecified), SynchronicityType.Other, SynchronicityType.Other,
                    SynchronicitySource.Other, listOf("dream"), 3, narrative, null, emptyList(),
                ),
            ),
        )
    }
}

/** Runs the main looper until [condition] holds (Room answers on its own threads). */
internal fun <T> awaitValue(read: () -> T, condition: (T) -> Boolean): T {
    // Gives up after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs pending main-thread work, such as view model state updates, before each read.
        shadowOf(Looper.getMainLooper()).idle()
        val value = read()
        if (condition(value)) return value
        // On timeout, check throws IllegalStateException with the last value read.
        check(System.currentTimeMillis() < deadline) { "Timed out; last value: $value" }
        Thread.sleep(10)
    }
}
