/*
 * Given a rule index, picks the editor page to open and pushes it through
 * ConfigEditorContent.pushPageHistory. The choice depends on whether the indexed non-empty line of
 * the draft's rules is a logical-operator rule. The activity, form data and states captured at
 * construction are passed through unchanged.
 */
package app.ui;

import app.collections.CollectionExtensions;
import app.config.StructuredConfigDraft;
import app.crypto.mac.EntryList;
import app.editor.SurgeConfigUtils;
import app.proxy.editor.EditorMode;
import app.proxy.editor.FormComponents;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import u0.v0_2;

/**
 * Opens the rule form for a rule index, or the compound rule form when that rule is a logical one.
 */
public final class RuleFormLauncher implements Function1 {

    public final ConfigurationStructuredEditorActivity editorActivity;
    public final EntryList formData;
    public final v0_2 ruleState;
    public final v0_2 compound;
    public final boolean nameState;
    public final v0_2 typeState;
    public final v0_2 valueState;
    public final v0_2 extraState;
    public final v0_2 indexState;

    public RuleFormLauncher(ConfigurationStructuredEditorActivity editorActivity, EntryList formData, v0_2 ruleState,
            v0_2 compound, v0_2 typeState, v0_2 valueState, v0_2 extraState, v0_2 indexState,
            boolean nameState) {
        this.ruleState = ruleState;
        this.nameState = nameState;
        this.editorActivity = editorActivity;
        this.formData = formData;
        this.compound = compound;
        this.typeState = typeState;
        this.valueState = valueState;
        this.extraState = extraState;
        this.indexState = indexState;
    }

    @Override
    public final Object invoke(Object value) {
        // A value that is not an Integer throws ClassCastException; null passes the cast and goes
        // to getOrNull as is.
        Integer num = (Integer) value;
        StructuredConfigDraft configData = (StructuredConfigDraft) this.ruleState.getValue();
        // Lines are taken from rules after toNonEmptyLines, so the index counts only non-empty
        // lines.
        String line = (String) CollectionExtensions.getOrNull(num, FormComponents.toNonEmptyLines(configData.rules));
        // When no line is found, the rule counts as plain and the ordinary RuleForm page is
        // chosen.
        boolean isCompound = line != null && SurgeConfigUtils.isLogicalOperator(line);
        // The index is forwarded unchanged even when no line matched it, and nameState moves from
        // last constructor argument to first here.
        ConfigEditorContent.pushPageHistory(this.nameState, this.editorActivity, this.formData, this.compound, this.typeState, this.valueState, this.extraState, this.indexState, isCompound ? EditorMode.CompoundRuleForm : EditorMode.RuleForm, num);
        return Unit.INSTANCE;
    }
}
