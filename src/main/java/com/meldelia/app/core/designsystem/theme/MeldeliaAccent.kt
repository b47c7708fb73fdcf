/*
 * Lists five accent choices, each turned into colors by colors().
 */
package com.meldelia.app.core.designsystem.theme

enum class MeldeliaAccent {
    Violet, Blue, Rose, Teal, Amber
}
