package com.meldelia.app.data.analysis

// Key used to tell analysis targets apart by their fingerprint.
private val entryFingerprint = RoomCommonOccurrenceAnalysisRepository.EntryAnalysisTarget::fingerprint
