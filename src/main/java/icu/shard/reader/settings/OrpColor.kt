/*
 * ORP colour options, each with its display label; Settings defaults to NARANJA.
 */
package icu.shard.reader.settings

enum class OrpColor(val label: String) {
    NARANJA("Naranja"),
    ROJO("Rojo"),
    AMBAR("Ámbar"),
    VERDE("Verde"),
    CIAN("Cian"),
    VIOLETA("Violeta"),
    ROSA("Rosa"),
    NINGUNO("Sin color"),
}
