package com.dalnevik.henrik.boardgames.Helpclasses

// One row of the settings dialog: leftAction lowers or toggles the value, rightAction raises or toggles it
class SettingsItem(val title: String, val prefKey: String, val iconRes: Int, val leftAction: () -> Unit, val rightAction: () -> Unit)
