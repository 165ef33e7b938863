package ru.jalnezo.simedpatientcommon.profile.newProfile

import kotlinx.serialization.Serializable

/** Navigation route of the add-family-member screen. */
@Serializable
object AddProfileRoute
