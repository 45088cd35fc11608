/*
 * Turns volume key handling off when the owning Compose disposable effect is disposed.
 */
package icu.shard.reader

import androidx.compose.runtime.DisposableEffectResult
import icu.shard.reader.ui.VolumeKeys

class VolumeKeysDisposable(
    private val volumeKeys: VolumeKeys
) : DisposableEffectResult {
    override fun dispose() {
        volumeKeys.enabled = false
    }
}
