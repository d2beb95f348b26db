/*
 * Enumerates the three voice address modes: NONE, NAME and FORMAL.
 */
package com.dalvevel.feature.navigation

enum class VoiceAddress { NONE, NAME, FORMAL }
