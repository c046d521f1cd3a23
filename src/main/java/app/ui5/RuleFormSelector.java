/*
 * Clears a boolean state and then opens a rule form page through
 * StructuredEditorContent.pushNavigation, returning nh.x_2.a. Branch 0 opens SettingsPage.RuleForm
 * and every other branch index opens SettingsPage.CompoundRuleForm; both pass the same eight
 * captured values and null as the last argument.
 */
package app.ui5;

import app.settings.SettingsPage;

import com.calreza.chute.ConfigurationStructuredEditorActivity;

public final class RuleFormSelector implements ci.a_2 {
    public final int $switch_field;
    public final u0.v0_2 f$0;
    public final boolean f$1;
    public final ConfigurationStructuredEditorActivity f$2;
    public final e1.r_2 f$3;
    /**
     * f$4 goes in the fifth slot of pushNavigation, the slot where TailscaleProbeTask passes the
     * state it reads as the current SettingsPage.
     */
    public final u0.v0_2 f$4;
    public final u0.v0_2 f$5;
    public final u0.v0_2 f$6;
    public final u0.v0_2 f$7;
    public final u0.v0_2 f$8;

    public RuleFormSelector(u0.v0_2 state, boolean z, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, e1.r_2 list, u0.v0_2 state2, u0.v0_2 state3, u0.v0_2 state4, u0.v0_2 state5, u0.v0_2 state6, int i) {
        this.$switch_field = i;
        this.f$0 = state;
        this.f$1 = z;
        this.f$2 = configurationStructuredEditorActivity;
        this.f$3 = list;
        this.f$4 = state2;
        this.f$5 = state3;
        this.f$6 = state4;
        this.f$7 = state5;
        this.f$8 = state6;
    }

    @Override
    public final Object invoke() {
        switch (this.$switch_field) {
            case 0:
                Boolean bool = Boolean.FALSE;
                // Written before the push, so f$0 already reads false while pushNavigation runs.
                this.f$0.setValue(bool);
                StructuredEditorContent.pushNavigation(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, SettingsPage.RuleForm, null);
                break;
            default:
                Boolean bool2 = Boolean.FALSE;
                this.f$0.setValue(bool2);
                StructuredEditorContent.pushNavigation(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, SettingsPage.CompoundRuleForm, null);
                break;
        }
        return nh.x_2.a;
    }
}
