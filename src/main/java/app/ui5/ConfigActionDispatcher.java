/*
 * Captures ten editor values and, when invoked, hands them to StructuredEditorContent.navigateBack
 * in field order with false as the final argument, then returns nh.x_2.a. The constructor's last
 * argument picks a branch through $switch_field, but every branch, 0 through 26 and default, makes
 * the same call, so the index does not change what runs. Each invoke repeats that call with the
 * same captured references, because the object holds nothing but its final fields.
 */
package app.ui5;

import com.calreza.chute.ConfigurationStructuredEditorActivity;

/**
 * ci.a_2 is the no-argument callback type here: invoke takes nothing and reads all its inputs from
 * the fields set at construction.
 */
public final class ConfigActionDispatcher implements ci.a_2 {
    /**
     * Branch index from the constructor's last argument; any int is accepted, including values
     * outside 0 to 26, which reach default.
     */
    public final int $switch_field;
    /**
     * f$0, f$1 and f$2 are the first three state holders, passed to navigateBack in this order
     * ahead of the list.
     */
    public final u0.v0_2 f$0;
    public final u0.v0_2 f$1;
    public final u0.v0_2 f$2;
    /**
     * The e1.r_2 captured as list; it is the fourth argument to navigateBack.
     */
    public final e1.r_2 f$3;
    /**
     * Flag passed through as navigateBack's fifth argument; it is separate from the fixed false at
     * the end of the call.
     */
    public final boolean f$4;
    /**
     * The activity handed to navigateBack as its sixth argument.
     */
    public final ConfigurationStructuredEditorActivity f$5;
    /**
     * f$6 to f$9 follow the activity as the last four captured states, before the trailing false.
     */
    public final u0.v0_2 f$6;
    public final u0.v0_2 f$7;
    public final u0.v0_2 f$8;
    public final u0.v0_2 f$9;

    /**
     * Parameters are stored in declaration order, except that the branch index, which comes last
     * here, is written first; nothing is checked, so nulls are stored as given.
     */
    public ConfigActionDispatcher(u0.v0_2 state, u0.v0_2 state2, u0.v0_2 state3, e1.r_2 list, boolean z, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, u0.v0_2 state4, u0.v0_2 state5, u0.v0_2 state6, u0.v0_2 state7, int i) {
        this.$switch_field = i;
        this.f$0 = state;
        this.f$1 = state2;
        this.f$2 = state3;
        this.f$3 = list;
        this.f$4 = z;
        this.f$5 = configurationStructuredEditorActivity;
        this.f$6 = state4;
        this.f$7 = state5;
        this.f$8 = state6;
        this.f$9 = state7;
    }

    @Override
    public final Object invoke() {
        // Every case below passes the same ten fields in the same positions; to make one index
        // behave differently, change only that case, and keep the argument order of the others and
        // default in step with navigateBack's parameter order.
        switch (this.$switch_field) {
            case 0:
                // The trailing false is fixed for this callback; no field can turn it to true.
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 1:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 2:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 3:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 4:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 5:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 6:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 7:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 8:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 9:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 10:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 11:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 12:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 13:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 14:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 15:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 16:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 17:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 18:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 19:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 20:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 21:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 22:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 23:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 24:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 25:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            case 26:
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
            default:
                // Values above 26 or below 0 land here and run the same call as the numbered
                // cases.
                StructuredEditorContent.navigateBack(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, false);
                break;
        }
        // Callers always receive nh.x_2.a, whatever navigateBack did.
        return nh.x_2.a;
    }
}
