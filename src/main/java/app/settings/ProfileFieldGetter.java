/*
 * Each time it is invoked, wraps one field of a rule provider draft in a state holder through
 * ComposeUtils.stateOf. The variant fixed at construction picks the field.
 */
package app.settings;

import app.editor.RuleProviderEditorDraft;
import functions.Thunk;
import runtime.ComposeUtils;

public final class ProfileFieldGetter implements Thunk {
    public final int variant;
    public final RuleProviderEditorDraft model;

    public ProfileFieldGetter(RuleProviderEditorDraft ruleProviderEditorDraft, int i) {
        this.variant = i;
        this.model = ruleProviderEditorDraft;
    }

    @Override
    public final Object invoke() {
        RuleProviderEditorDraft ruleProviderEditorDraft = this.model;
        // Variants 0 to 6 map to name, behavior, url, path, interval, format and downloadPolicy,
        // in that order. Any other value, including a negative one, falls to type. The draft's
        // field is read when invoke runs, not at construction, and a null draft throws
        // NullPointerException.
        switch (this.variant) {
            case 0:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.name);
            case 1:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.behavior);
            case 2:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.url);
            case 3:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.path);
            case 4:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.interval);
            case 5:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.format);
            case 6:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.downloadPolicy);
            default:
                return ComposeUtils.stateOf(ruleProviderEditorDraft.type);
        }
    }
}
