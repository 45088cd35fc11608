/*
 * Lists the theme choices that SettingsViewModel stores by enum name.
 */
package icu.shard.reader.settings

enum class ThemeMode { SYSTEM, LIGHT, DARK }
