package com.meldelia.app.data.archive

import java.io.FileNotFoundException
import java.io.InputStream
import kotlin.Throws

/**
 * The caller owns the returned stream and must close it.
 */
fun interface InputDocumentOpener {
    /** Opens the supplied document for reading. */
    @Throws(FileNotFoundException::class)
    fun open(document: EntryDocumentRef): InputStream
}
