/*
 * Reasons a profile save can fail; storage is the only case.
 */
package com.meldelia.app.feature.profile

enum class ProfileSaveError { Storage }
