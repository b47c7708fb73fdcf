package com.meldelia.app.data.archive

import java.io.FileNotFoundException
import java.io.OutputStream
import kotlin.Throws

/**
 * The caller owns the returned stream and must close it.
 */
fun interface OutputDocumentOpener {
    /** Opens the supplied document for writing. */
    @Throws(FileNotFoundException::class)
    fun open(document: EntryDocumentRef): OutputStream
}
