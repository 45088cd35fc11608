package icu.shard.reader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The single gesture layer for reading and selection mode.
 *
 *  - tap: selection mode → [onBackToReader]; otherwise [onTap] (not in hold mode).
 *  - horizontal drag: outside selection mode the first step enters selection,
 *    then every [WORD_STEP] of travel moves the selection one word.
 *  - vertical drag: reading → speed step every [SPEED_STEP]; selection →
 *    line step every [LINE_STEP].
 *  - two-finger pinch: zoom factor passed to [onZoom].
 */
@Composable
fun Modifier.readerGestures(
    selectMode: Boolean,
    onTap: () -> Unit,
    onBackToReader: () -> Unit,
    onEnterSelection: () -> Unit,
    onStepWords: (Int) -> Unit,
    onStepLines: (Int) -> Unit,
    onStepSpeed: (Int) -> Unit,
    onZoom: (Float) -> Unit,
    active: Boolean = true,
    upPrevious: Boolean = true,
    // Hold mode (outside selection): onHoldStart fires on touch down and
    // onHoldEnd on release, on a pinch or once a drag passes the touch slop.
    manual: Boolean = false,
    onHoldStart: () -> Unit = {},
    onHoldEnd: () -> Unit = {},
): Modifier {
    val tap by rememberUpdatedState(onTap)
    val backToReader by rememberUpdatedState(onBackToReader)
    val enterSelection by rememberUpdatedState(onEnterSelection)
    val stepWords by rememberUpdatedState(onStepWords)
    val stepLines by rememberUpdatedState(onStepLines)
    val stepSpeed by rememberUpdatedState(onStepSpeed)
    val zoomBy by rememberUpdatedState(onZoom)
    val selectMode by rememberUpdatedState(selectMode)
    val upPrevious by rememberUpdatedState(upPrevious)
    val active by rememberUpdatedState(active)
    val manual by rememberUpdatedState(manual)
    val holdStart by rememberUpdatedState(onHoldStart)
    val holdEnd by rememberUpdatedState(onHoldEnd)
    // Keyed on Unit: the latest values are read through the updated states above.
    return pointerInput(Unit) {
        val slop = viewConfiguration.touchSlop
        val wordStep = WORD_STEP.toPx()
        val speedStep = SPEED_STEP.toPx()
        val lineStep = LINE_STEP.toPx()
        awaitEachGesture {
            // The gesture starts even if a child already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // This is read once per gesture, so turning active on mid-press has no effect until
            // the next touch.
            if (!active) {
                // Inactive: wait for all pointers to lift without handling anything.
                while (awaitPointerEvent().changes.any { it.pressed }) Unit
                return@awaitEachGesture
            }
            var axis = Axis.NONE
            var multitouch = false
            var dragFired = false
            var enteredSelection = false
            var accH = 0f
            var accV = 0f
            // Signed travel not yet turned into steps.
            var residualH = 0f
            var residualV = 0f
            // Ends the hold at most once; a pinch or swipe ends it early.
            val holding = manual && !selectMode
            var holdStarted = false
            fun endHold() {
                if (holdStarted) {
                    holdStarted = false
                    holdEnd()
                }
            }
            if (holding) {
                holdStarted = true
                holdStart()
            }
            while (true) {
                val event = awaitPointerEvent()
                val changed = event.changes
                val pressed = changed.count { it.pressed }
                if (pressed == 0) {
                    // The hold always ends on release.
                    endHold()
                    // A move within the slop still counts as a tap.
                    if (!multitouch && !dragFired) {
                        when {
                            selectMode -> backToReader()
                            !holding -> tap()
                            // In hold mode a release is not a tap.
                        }
                    }
                    break
                }
                if (pressed > 1) {
                    endHold()
                    multitouch = true
                    changed.forEach { it.consume() }
                    val factor = event.calculateZoom()
                    // Ratios within 0.5% of 1 are dropped so that jitter between frames doesn't
                    // zoom.
                    if (factor != 1f && factor > 0f && abs(factor - 1f) > 0.005f) zoomBy(factor)
                    continue
                }
                // After a pinch, single-finger moves are ignored until every pointer lifts, so
                // lifting one finger never starts a drag.
                if (multitouch) continue
                // Only the first finger down drives drags, and moves from other pointers are
                // dropped.
                val change = changed.firstOrNull { it.id == down.id } ?: continue
                val delta = change.positionChange()
                // Slop is checked against the total travel including this event, because accH and
                // accV are only updated at the bottom of the loop.
                if (axis == Axis.NONE &&
                    (abs(accH + delta.x) > slop || abs(accV + delta.y) > slop)
                ) {
                    // A tie between the axes locks horizontal.
                    axis = if (abs(accH + delta.x) >= abs(accV + delta.y)) Axis.HORIZONTAL else Axis.VERTICAL
                    endHold()
                    // Steps count only the travel after the axis locks.
                    residualH = 0f
                    residualV = 0f
                }
                when (axis) {
                    Axis.HORIZONTAL -> {
                        change.consume()
                        dragFired = true
                        residualH += delta.x
                        // One large event can fire several steps. At 2x density, wordStep is 88
                        // px, so a 200 px move fires two steps and leaves 24.
                        while (abs(residualH) >= wordStep) {
                            val forward = residualH > 0f
                            residualH -= if (forward) wordStep else -wordStep
                            // The step that enters selection doesn't move a word. The flag stops a
                            // repeat entry while selectMode still reads false during this gesture.
                            if (!selectMode && !enteredSelection) {
                                enterSelection()
                                enteredSelection = true
                            } else {
                                stepWords(if (forward) 1 else -1)
                            }
                        }
                    }
                    Axis.VERTICAL -> {
                        change.consume()
                        dragFired = true
                        residualV += delta.y
                        // This is read on each event, so the step size follows selectMode if it
                        // changes mid-drag.
                        val step = if (selectMode) lineStep else speedStep
                        // Upward swipe (negative dy) moves to the previous line when
                        // upPrevious is set, and raises the speed.
                        val previousStep = if (upPrevious) -1 else 1
                        while (residualV <= -step) {
                            if (selectMode) stepLines(previousStep) else stepSpeed(1)
                            residualV += step // toward zero by one step
                        }
                        while (residualV >= step) {
                            if (selectMode) stepLines(-previousStep) else stepSpeed(-1)
                            residualV -= step // toward zero by one step
                        }
                    }
                    Axis.NONE -> {}
                }
                accH += delta.x
                accV += delta.y
            }
        }
    }
}

// Drag distance per step: words (horizontal), speed (vertical, reading) and
// lines (vertical, selection).
private val WORD_STEP = 44.dp
private val SPEED_STEP = 18.dp
private val LINE_STEP = 34.dp
