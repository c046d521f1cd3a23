/*
 * Click handler that opens an editor page by passing the enabled flag, the activity, the entry
 * list and five shared states to RuleFormScreen.pushPageHistory. It also passes one EditorMode
 * chosen by mode and null as the final argument. Modes 0 through 15 each map to a fixed EditorMode
 * constant. Any other value, including negative ones, opens RuleProviderForm. Every branch
 * forwards the same objects in the same order, so the only difference between branches is the page
 * that is opened.
 */
package app.ui;

import app.crypto.mac.EntryList;
import app.proxy.editor.EditorMode;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import functions.Function0;
import lang.Unit;
import runtime.MutableState;

public final class FormOpener implements Function0 {
    /**
     * Activity the page is pushed onto, passed second to pushPageHistory.
     */
    public final ConfigurationStructuredEditorActivity activity;
    public final int mode;
    public final EntryList entries;
    /**
     * Passed first to pushPageHistory in every branch.
     */
    public final boolean enabled;
    /**
     * The five states are forwarded by position, so swapping two at the construction site swaps
     * them on the opened page too.
     */
    public final MutableState firstState;
    public final MutableState secondState;
    public final MutableState thirdState;
    public final MutableState fourthState;
    public final MutableState fifthState;

    @Override
    public final Object invoke() {
        // Examples: mode 0 opens HostList, mode 2 opens HeaderRewriteForm, mode 15 opens AuthList,
        // and mode 16 or -1 opens RuleProviderForm. Renumbering a case reroutes every caller that
        // built an opener with that number.
        switch (mode) {
            case 0:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.HostList, null);
                break;
            case 1:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.HostForm, null);
                break;
            case 2:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.HeaderRewriteForm, null);
                break;
            case 3:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.ScriptForm, null);
                break;
            case 4:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.AuthForm, null);
                break;
            case 5:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.UrlRewriteForm, null);
                break;
            case 6:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.MockForm, null);
                break;
            case 7:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.ModuleForm, null);
                break;
            case 8:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.BodyRewriteForm, null);
                break;
            case 9:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.SSIDSuspendForm, null);
                break;
            case 10:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.Ca, null);
                break;
            case 11:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.PolicyForm, null);
                break;
            case 12:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.Tailscale, null);
                break;
            case 13:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.PolicyGroupForm, null);
                break;
            case 14:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.ProxyProviderForm, null);
                break;
            case 15:
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.AuthList, null);
                break;
            default:
                // Fallback for any mode outside 0 to 15.
                RuleFormScreen.pushPageHistory(enabled, activity, entries, firstState, secondState, thirdState, fourthState, fifthState, EditorMode.RuleProviderForm, null);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Mode is the last constructor argument. The other arguments are in the same order that
     * pushPageHistory receives them.
     */
    public FormOpener(boolean enabled, ConfigurationStructuredEditorActivity activity, EntryList entries, MutableState firstState, MutableState secondState, MutableState thirdState, MutableState fourthState, MutableState fifthState, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.activity = activity;
        this.entries = entries;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
    }
}
