package icu.shard.reader.ui

// Holds the volume-key callbacks and the enabled flag.
class VolumeKeys {
    /**
     * Starts disabled; both callbacks default to no-ops, so calling them before assignment does
     * nothing.
     */
    var enabled: Boolean = false
    var onUp: () -> Unit = {}
    var onDown: () -> Unit = {}
}
