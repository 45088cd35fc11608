/*
 * Plays tokenized text one chunk at a time, publishes the reader state as a StateFlow, and saves
 * the text, position and speed in private SharedPreferences. On creation it restores any saved
 * non-blank text and re-tokenizes it. play runs a single coroutine that can first count down or
 * wait, then advances the index after each chunk's computed duration. skip, seekTo, restart and
 * seekToCharOffset all go through moveTo, which starts play again if playback was running and
 * otherwise only saves the position.
 */
package icu.shard.reader.rsvp

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val PREFS = "shard_reader"
private const val KEY_TEXT = "text"
private const val KEY_INDEX = "index"
private const val KEY_WPM = "wpm"

const val MIN_WPM = 100
const val MAX_WPM = 900
const val WPM_STEP = 10
const val DEFAULT_WPM = 300

class ReaderViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The saved speed is read as stored; only setWpm clamps it to the allowed range.
     */
    private val _ui = MutableStateFlow(ReaderUiState(wpm = prefs.getInt(KEY_WPM, DEFAULT_WPM)))
    val ui: StateFlow<ReaderUiState> = _ui.asStateFlow()

    private var playJob: Job? = null
    /**
     * Caches the last text written, so persist rewrites KEY_TEXT only when the text has changed.
     */
    private var persistedText: String? = prefs.getString(KEY_TEXT, null)

    init {
        persistedText?.takeIf { it.isNotBlank() }?.let { text ->
            val chunks = tokenize(text)
            // The saved index is clamped to the new chunk list, so a saved 50 with 10 chunks
            // becomes 9.
            _ui.update {
                it.copy(
                    text = text,
                    chunks = chunks,
                    index = prefs.getInt(KEY_INDEX, 0).coerceIn(0, (chunks.size - 1).coerceAtLeast(0)),
                )
            }
        }
    }

    fun loadText(text: String) {
        // Cancels any running job before the chunks are replaced, so the old loop cannot advance
        // the index over the new text.
        pause()
        val chunks = tokenize(text)
        _ui.update {
            it.copy(
                text = text,
                chunks = chunks,
                index = 0,
                finished = false,
            )
        }
        persist()
    }

    fun togglePlay(countdownSeconds: Int = 0) {
        if (_ui.value.isPlaying) pause() else play(countdownSeconds)
    }

    fun play(countdownSeconds: Int = 0, initialDelayMs: Long = 0L) {
        val state = _ui.value
        if (state.chunks.isEmpty()) return
        // A finished run starts again from the first chunk.
        if (state.finished) _ui.update { it.copy(index = 0) }
        _ui.update {
            it.copy(
                isPlaying = true,
                countdown = if (countdownSeconds > 0) countdownSeconds else null,
                finished = false,
            )
        }
        // Only one loop may advance the index; moveTo calls play while a job is already running.
        playJob?.cancel()
        playJob = viewModelScope.launch {
            if (countdownSeconds > 0) {
                for (remaining in countdownSeconds downTo 1) {
                    _ui.update { it.copy(countdown = remaining) }
                    delay(1000)
                }
                _ui.update { it.copy(countdown = null) }
            } else if (initialDelayMs > 0) {
                delay(initialDelayMs)
            }
            // Stops here if pause or a newer play cancelled the job during the countdown or wait.
            if (!isActive) return@launch

            var state = _ui.value
            val firstChunk = state.chunks.getOrNull(state.index) ?: return@launch
            // The current chunk stays on screen for its full duration before the first advance.
            delay(durationMs(firstChunk, state.wpm))

            while (true) {
                // Reaching the last chunk ends playback and marks it finished.
                if (state.index >= state.chunks.lastIndex) {
                    _ui.update { it.copy(isPlaying = false, finished = true) }
                    persist()
                    break
                }
                _ui.update { it.copy(index = it.index + 1) }
                if (!isActive) break
                state = _ui.value
                val chunk = state.chunks.getOrNull(state.index) ?: break
                delay(durationMs(chunk, state.wpm))
            }
        }
    }

    fun pause() {
        playJob?.cancel()
        playJob = null
        // Avoids emitting a new state when playback is already stopped.
        if (_ui.value.isPlaying || _ui.value.countdown != null) {
            _ui.update { it.copy(isPlaying = false, countdown = null) }
        }
        persist()
    }

    fun skip(delta: Int, resumeDelayMs: Long = 0L) {
        val state = _ui.value
        if (state.chunks.isEmpty()) return
        moveTo(state.index + delta, resumeDelayMs = resumeDelayMs)
    }

    fun seekTo(index: Int, resumeDelayMs: Long = 0L) {
        moveTo(index, resumeDelayMs = resumeDelayMs)
    }

    fun restart(resumeDelayMs: Long = 0L) {
        moveTo(0, resumeDelayMs = resumeDelayMs)
    }

    /** Jump to the token whose source offset is closest at or before [offset]. */
    fun seekToCharOffset(offset: Int) {
        val chunks = _ui.value.chunks
        if (chunks.isEmpty()) return
        var lo = 0
        var hi = chunks.lastIndex
        var best = 0
        while (lo <= hi) {
            // For example, with starts [0, 4, 9] and offset 6, the search ends at best = 1. An
            // offset before the first start leaves best at 0.
            val mid = (lo + hi) / 2
            if (chunks[mid].start <= offset) {
                best = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        moveTo(best, resumeDelayMs = 0L)
    }

    private fun moveTo(newIndex: Int, resumeDelayMs: Long) {
        val state = _ui.value
        if (state.chunks.isEmpty()) return
        val clamped = newIndex.coerceIn(0, state.chunks.lastIndex)
        // While playing, a move to the same index still restarts that chunk's timing.
        if (clamped == state.index && !state.isPlaying) return
        _ui.update { it.copy(index = clamped, finished = false) }
        // Uses the state captured before the update; play reads the new index itself.
        if (state.isPlaying) {
            play(countdownSeconds = 0, initialDelayMs = resumeDelayMs)
        } else {
            persist()
        }
    }

    fun setWpm(wpm: Int) {
        val clamped = wpm.coerceIn(MIN_WPM, MAX_WPM)
        if (clamped == _ui.value.wpm) return
        _ui.update { it.copy(wpm = clamped) }
        prefs.edit().putInt(KEY_WPM, clamped).apply()
    }

    /**
     * Each step is 10 wpm, so 2 steps from 300 gives 320, clamped by setWpm.
     */
    fun nudgeWpm(steps: Int) = setWpm(_ui.value.wpm + steps * WPM_STEP)

    /**
     * At 300 wpm with factor 2.0 this gives 60000 / 300 * 2 = 400 ms. The floor is 16 ms.
     */
    private fun durationMs(chunk: Chunk, wpm: Int): Long =
        (60_000f / wpm * chunk.delayFactor).toLong().coerceAtLeast(16L)

    private fun persist() {
        val state = _ui.value
        val edit = prefs.edit().putInt(KEY_INDEX, state.index)
        if (state.text != persistedText) {
            edit.putString(KEY_TEXT, state.text)
            persistedText = state.text
        }
        edit.apply()
    }

    override fun onCleared() {
        playJob?.cancel()
        // Saves the final position when the ViewModel is destroyed.
        persist()
        super.onCleared()
    }
}
