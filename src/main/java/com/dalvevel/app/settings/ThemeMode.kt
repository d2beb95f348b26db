package com.dalvevel.app.settings

/**
 * Как приложение выбирает день или ночь.
 */
enum class ThemeMode { AUTO, DAY, NIGHT }
