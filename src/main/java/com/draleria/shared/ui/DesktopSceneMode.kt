/*
 * Declares the two scene modes, MODEL and INSTALL, as enum constants.
 */
package com.draleria.shared.ui

internal enum class DesktopSceneMode { MODEL, INSTALL }
