/*
 * Packages one call to SettingsScreenContent as a function object that takes a Composer and an
 * Int. The constructor captures the settings, flags, callbacks, modifier and the changed and
 * defaults Int values, and invoke supplies only the composer and the flags Int. Invoking the
 * object more than once repeats the call with the same captured values.
 */
package icu.shard.reader.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import icu.shard.reader.settings.Settings

// Passes the captured arguments, the composer and the Int argument on to SettingsScreenContent.
class SettingsScreenLambda(
    val settings: Settings,
    val value: Int,
    val flag: Boolean,
    val flag1: Boolean,
    val onAction: () -> Unit,
    val onChange1: Function1<*, *>,
    val onChange2: Function1<*, *>,
    val onChange3: Function1<*, *>,
    val onChange4: Function1<*, *>,
    val onChange5: Function1<*, *>,
    val onChange6: Function1<*, *>,
    val onChange7: Function1<*, *>,
    val onChange8: Function1<*, *>,
    val onChange9: Function1<*, *>,
    val onChange10: Function1<*, *>,
    val onChange11: Function1<*, *>,
    val onChange12: Function1<*, *>,
    val onChange13: Function1<*, *>,
    val onChange14: Function1<*, *>,
    val onChange15: Function1<*, *>,
    val onChange16: Function1<*, *>,
    val onChange17: Function1<*, *>,
    val onChange18: Function1<*, *>,
    val onChange19: Function1<*, *>,
    val onChange20: Function1<*, *>,
    val onChange21: Function1<*, *>,
    val onChange22: Function1<*, *>,
    val onChange23: Function1<*, *>,
    val onChange24: Function1<*, *>,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
    val defaults1: Int) : (Composer, Int) -> Unit {
    /**
     * Between calls, only composer and changedFlags can differ, because every other argument comes
     * from a val fixed at construction.
     */
    override operator fun invoke(composer: Composer, changedFlags: Int) {
        // The arguments are passed by position, so their order must match SettingsScreenContent's
        // parameter list. Swapping two fields would hand a value to the wrong parameter.
        SettingsScreenContent(settings, value, flag, flag1, onAction, onChange1, onChange2, onChange3, onChange4, onChange5, onChange6, onChange7, onChange8, onChange9, onChange10, onChange11, onChange12, onChange13, onChange14, onChange15, onChange16, onChange17, onChange18, onChange19, onChange20, onChange21, onChange22, onChange23, onChange24, onAction1, onAction2, onAction3, modifier, changed, changed1, changed2, changed3, defaults, defaults1, composer, changedFlags)
    }
}
