/*
 * Maps a numeric mode to a one-argument callback that forwards to pushNavigation. Each callback
 * passes rulesEnabled, activity, formState and the five mutable states through unchanged. The mode
 * is read once, when the callback is built, so a later change of mode needs a new callback. Each
 * callback casts its argument when invoked: an Int index for most modes, a FormKind for mode 10.
 * An argument of the other type, or null where an Int is cast, throws at that point.
 */
package app.ui5

import app.settings.FormKind
import app.state.ListAdapter2
import com.calreza.chute.ConfigurationStructuredEditorActivity

/**
 * Returns the handler that opens a form through [pushNavigation]. Every mode
 * other than 10 opens its own [FormKind] for the item index it is given;
 * mode 10 is given the [FormKind] itself and opens it without an index.
 */
internal fun formNavigator(
    selectedMode: Int,
    rulesEnabled: Boolean,
    activity: ConfigurationStructuredEditorActivity,
    formState: ListAdapter2,
    stateOne: androidx.compose.runtime.MutableState<Any?>,
    stateTwo: androidx.compose.runtime.MutableState<Any?>,
    stateThree: androidx.compose.runtime.MutableState<Any?>,
    stateFour: androidx.compose.runtime.MutableState<Any?>,
    stateFive: androidx.compose.runtime.MutableState<Any?>,
): (Any?) -> Unit = when (selectedMode) {
    // Mode 0 opens the inline ruleset form. Every index-taking case has this same shape and
    // differs only in the FormKind it passes.
    0 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.InlineRulesetForm,
            state = idx as Int,
        )
    }
    1 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.HostForm,
            state = idx as Int,
        )
    }
    // For example, formNavigator(2, ...)(5) calls pushNavigation with HeaderRewriteForm and state
    // 5.
    2 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.HeaderRewriteForm,
            state = idx as Int,
        )
    }
    3 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.UrlRewriteForm,
            state = idx as Int,
        )
    }
    4 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.AuthForm,
            state = idx as Int,
        )
    }
    5 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.MockForm,
            state = idx as Int,
        )
    }
    6 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.ScriptForm,
            state = idx as Int,
        )
    }
    7 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.ModuleForm,
            state = idx as Int,
        )
    }
    8 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.SSIDSuspendForm,
            state = idx as Int,
        )
    }
    9 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.PolicyForm,
            state = idx as Int,
        )
    }
    // This is the only case whose argument is a FormKind and the only one that passes a null
    // state, so the chosen form opens without an item index.
    10 -> { k ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = k as FormKind,
            state = null,
        )
    }
    // Mode 11 comes after the FormKind case, so the numbering of index-taking forms is not
    // contiguous.
    11 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.PolicyGroupForm,
            state = idx as Int,
        )
    }
    12 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.ProxyProviderForm,
            state = idx as Int,
        )
    }
    // Mode 13 is the last explicit case. Any other mode, including negative values and values
    // above 13, falls to RuleProviderForm.
    13 -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.BodyRewriteForm,
            state = idx as Int,
        )
    }
    else -> { idx ->
        pushNavigation(rulesEnabled, activity, formState,
            stateOne, stateTwo, stateThree, stateFour, stateFive,
            kind = FormKind.RuleProviderForm,
            state = idx as Int,
        )
    }
}
