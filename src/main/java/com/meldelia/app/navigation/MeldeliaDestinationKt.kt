/*
 * Argument names that match the brace placeholders in the destination route templates.
 */
@file:JvmName("MeldeliaDestinationKt")

package com.meldelia.app.navigation

const val ENTRY_ID_ARGUMENT = "entryId"

const val PATTERN_ID_ARGUMENT = "patternId"

const val REPORT_ID_ARGUMENT = "reportId"
