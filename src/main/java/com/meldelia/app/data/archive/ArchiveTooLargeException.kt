package com.meldelia.app.data.archive

import java.io.IOException

/** Internal signal raised by the size-bounded streams when an archive exceeds its byte limit. */
internal class ArchiveTooLargeException : IOException()
