package ru.lormetor.unlimited.ui.theme

/** Theme choice for [MeshTheme]; SYSTEM follows the system dark-theme setting. */
enum class ThemeMode {
    /**
     * Default for MeshTheme when no mode is given.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
