/*
 * Function0 callback that hands one EditorPage to StructuredEditorContent.pushNavigation. It holds
 * a flag, the ConfigurationStructuredEditorActivity, an r_2 and five MutableState references. On
 * invoke it passes all of them, the page chosen by kind, and a trailing null. Only kind differs
 * between instances made for different pages. The states are shared with whoever built the
 * callback, so each call passes the same state objects with whatever values they hold at that
 * moment.
 */
package app.ui5;

import com.calreza.chute.ConfigurationStructuredEditorActivity;

import app.settings.EditorPage;
import ci.Function0;
import app.state.r_2;
import nh.Unit;
import u0.MutableState;

public final class FormNavigationAction implements Function0
{
    /**
     * Selects the page. Kinds 0 to 16 each map to a different EditorPage. Any other value, such as
     * 17 or -1, maps to RuleProviderForm.
     */
    public final int kind;
    /**
     * Stored as given and passed as the first argument of pushNavigation. This class never
     * branches on it.
     */
    public final boolean enabled;
    public final ConfigurationStructuredEditorActivity activity;
    public final r_2 editor;
    /**
     * The MutableState objects themselves are kept, not their current values. Each invoke
     * therefore passes the same five state objects.
     */
    public final MutableState sectionState;
    public final MutableState nameState;
    public final MutableState valueState;
    public final MutableState enabledState;
    public final MutableState rawState;

    /**
     * Parameters are renamed when stored: adapter becomes editor, nameArg becomes nameState,
     * addressArg becomes valueState, enabledArg becomes enabledState, and rawArg becomes rawState.
     * Their order matches the order invoke passes them to pushNavigation.
     */
    public FormNavigationAction(
            boolean enabled, ConfigurationStructuredEditorActivity activity, r_2 adapter,
            MutableState sectionState, MutableState nameArg, MutableState addressArg,
            MutableState enabledArg, MutableState rawArg, int kind
    )
    {
        this.kind = kind;
        this.enabled = enabled;
        this.activity = activity;
        this.editor = adapter;
        this.sectionState = sectionState;
        this.nameState = nameArg;
        this.valueState = addressArg;
        this.enabledState = enabledArg;
        this.rawState = rawArg;
    }

    @Override
    public final Object invoke()
    {
        // The cases differ only in the EditorPage constant. The other nine arguments, including
        // the trailing null, are the same in every branch and in the same order.
        switch (this.kind) {
            case 0:
                // Kind 0 passes InlineRulesetForm. No branch supplies anything but null for
                // pushNavigation's last argument.
                EditorPage inlineRulesetForm = EditorPage.InlineRulesetForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, inlineRulesetForm, null
                );
                break;
            case 1:
                // Kind 1 passes HostList and kind 2 passes HostForm, so the list page and the form
                // page of a section use separate kinds. Kinds 16 and 4 split AuthList and AuthForm
                // the same way.
                EditorPage hostList = EditorPage.HostList;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, hostList, null
                );
                break;
            case 2:
                EditorPage hostForm = EditorPage.HostForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, hostForm, null
                );
                break;
            case 3:
                EditorPage headerRewriteForm = EditorPage.HeaderRewriteForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, headerRewriteForm, null
                );
                break;
            case 4:
                EditorPage authForm = EditorPage.AuthForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, authForm, null
                );
                break;
            case 5:
                EditorPage urlRewriteForm = EditorPage.UrlRewriteForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, urlRewriteForm, null
                );
                break;
            case 6:
                EditorPage mockForm = EditorPage.MockForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, mockForm, null
                );
                break;
            case 7:
                EditorPage scriptForm = EditorPage.ScriptForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, scriptForm, null
                );
                break;
            case 8:
                EditorPage moduleForm = EditorPage.ModuleForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, moduleForm, null
                );
                break;
            case 9:
                // Example: a callback constructed with kind 9 calls pushNavigation with
                // EditorPage.SSIDSuspendForm and the same nine other arguments as every case.
                EditorPage ssidSuspendForm = EditorPage.SSIDSuspendForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, ssidSuspendForm, null
                );
                break;
            case 10:
                EditorPage ca = EditorPage.Ca;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, ca, null
                );
                break;
            case 11:
                EditorPage policyForm = EditorPage.PolicyForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, policyForm, null
                );
                break;
            case 12:
                EditorPage tailscale = EditorPage.Tailscale;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, tailscale, null
                );
                break;
            case 13:
                EditorPage policyGroupForm = EditorPage.PolicyGroupForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, policyGroupForm, null
                );
                break;
            case 14:
                EditorPage bodyRewriteForm = EditorPage.BodyRewriteForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, bodyRewriteForm, null
                );
                break;
            case 15:
                EditorPage proxyProviderForm = EditorPage.ProxyProviderForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, proxyProviderForm, null
                );
                break;
            case 16:
                EditorPage authList = EditorPage.AuthList;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, authList, null
                );
                break;
            // Reached for kind 17 and for any value outside 0 to 16. An out-of-range kind
            // therefore yields RuleProviderForm instead of throwing.
            default:
                EditorPage ruleProviderForm = EditorPage.RuleProviderForm;
                StructuredEditorContent.pushNavigation(
                        this.enabled, this.activity, this.editor, this.sectionState, this.nameState,
                        this.valueState, this.enabledState, this.rawState, ruleProviderForm, null
                );
                break;
        }
        // Returns Unit.INSTANCE once pushNavigation has returned. An exception thrown by
        // pushNavigation propagates to the caller.
        return Unit.INSTANCE;
    }
}
