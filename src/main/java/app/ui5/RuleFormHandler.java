/*
 * Takes a line index, reads the current draft's rule text and passes a form kind for that line to
 * StructuredEditorContent.pushNavigation. The kind is CompoundRuleForm when
 * BodyTypeList.isCompoundRule accepts the line, and RuleForm otherwise. The call also receives
 * compoundEnabled, the activity, editorRef, five state holders and the index itself.
 */
package app.ui5;

import app.converter.StructuredConfigurationDraft;
import app.editor.BodyTypeList;
import app.settings.FormComponents;
import app.settings.RuleFormKind;

import com.calreza.chute.ConfigurationStructuredEditorActivity;

public final class RuleFormHandler implements ci.c_2 {
    public final u0.v0_2 ruleState;
    public final boolean compoundEnabled;
    public final ConfigurationStructuredEditorActivity activity;
    public final e1.r_2 editorRef;
    public final u0.v0_2 stateE;
    public final u0.v0_2 stateF;
    public final u0.v0_2 stateG;
    public final u0.v0_2 stateH;
    public final u0.v0_2 stateJ;

    public RuleFormHandler(ConfigurationStructuredEditorActivity activity, e1.r_2 editorRef, u0.v0_2 ruleState, u0.v0_2 stateE, u0.v0_2 stateF, u0.v0_2 stateG, u0.v0_2 stateH, u0.v0_2 stateJ, boolean compoundEnabled) {
        this.ruleState = ruleState;
        this.compoundEnabled = compoundEnabled;
        this.activity = activity;
        this.editorRef = editorRef;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
        this.stateH = stateH;
        this.stateJ = stateJ;
    }

    @Override // ci.c_2
    public final Object invoke(Object obj) {
        // The argument must be an Integer; a null argument throws NullPointerException at
        // intValue.
        Integer num = (Integer) obj;
        // ruleState is read at invoke time, so the lookup uses whatever draft the state holds at
        // that moment. The text is split with FormComponents.splitLines and oh.m_2.M picks from it
        // by index, and its result is checked for null below.
        String line = (String) oh.m_2.M(num.intValue(), FormComponents.splitLines(((StructuredConfigurationDraft) this.ruleState.getValue()).ruleText));
        // A null line falls back to RuleForm, and isCompoundRule is only called for a non-null
        // line. The same num is passed on unchanged.
        StructuredEditorContent.pushNavigation(this.compoundEnabled, this.activity, this.editorRef, this.stateE, this.stateF, this.stateG, this.stateH, this.stateJ, (line != null && BodyTypeList.isCompoundRule(line)) == true ? RuleFormKind.CompoundRuleForm : RuleFormKind.RuleForm, num);
        return nh.x_2.a;
    }
}
