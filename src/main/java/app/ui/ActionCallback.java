/*
 * Wraps one of two composable calls so it can be passed around as a two-argument function: the
 * first constructor sets mode 0, which draws an action button through
 * LicenseActivity.renderActionButton, and the second sets mode 1, which draws a settings row
 * through SettingsComponents.SettingRow. Each constructor copies its arguments into the shared
 * final fields. invoke casts handler and payload back to the types that mode stored, then forwards
 * the composer, label, the flags and the derived changed value.
 */
package app.ui;

import app.ui3.SettingsComponents;
import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import u0.b_2;
import u0.p_2;

/**
 * Thin adapter - hosts Compose lambdas that forward to {@link LicenseActivity} or to a settings row.
 */
public final class ActionCallback implements Function2 {

    /** Switch selector (0 or 1). */
    public final int mode;
    /**
     * Holds the LicenseActivity in mode 0 and the Function1 row action in mode 1, so the cast in
     * invoke must match the mode the constructor set.
     */
    public final Object handler;
    public final String label;
    public final boolean enabled;
    public final boolean visible;
    /**
     * Holds the Function0 click action in mode 0 and the row text String in mode 1.
     */
    public final Object payload;
    public final boolean checked;
    public final int code;
    public final int extra;

    public ActionCallback(LicenseActivity activity, String str, boolean enabled, boolean visible, boolean checked, Function0<Unit> onClickAction, int con,int maxLines) {

        this.mode = 0;
        this.handler = activity;
        this.label = str;
        this.enabled = enabled;
        this.visible = visible;
        this.checked = checked;
        this.payload = onClickAction;
        this.code = con;
        this.extra = maxLines;

   }

   /**
    * Despite its name, labelResId is a String and is stored as label, while name becomes payload
    * and is passed to SettingRow as the row text.
    */
   public ActionCallback(int con,int maxLines, Function1 whHeight, String labelResId, String name, boolean enabled, boolean visible, boolean checked) {

       this.mode = 1;
       this.label = labelResId;
       this.enabled = enabled;
       this.handler = whHeight;
       this.visible = visible;
       this.payload = name;
       this.checked = checked;
       this.code = con;
       this.extra = maxLines;

   }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        int code = this.code;
        Object payload = this.payload;
        Object handler = this.handler;
        switch (mode) {
            case  0:
                LicenseActivity activity = (LicenseActivity) handler;
                Function0<Unit> onClickAction = (Function0<Unit>) payload;
                p_2 composerImpl = (p_2) composerArg;
                ((Integer) changedArg).getClass();
                int initialFlag = LicenseActivity.initialFlag;
                // Bit 0 is always set before forwarding: a code of 4 becomes 5 and a code of 5
                // stays 5; the result then goes through b_2.A.
                int changed = b_2.A(code| 1);
                activity.renderActionButton(label, enabled, visible, checked, onClickAction, composerImpl, changed, extra);
                return unit;
            default:
                Function1 action = (Function1) handler;
                String text = (String) payload;
                p_2 composer = (p_2) composerArg;
                ((Integer) changedArg).getClass();
                // SettingRow takes the changed value and extra first and the composer after the
                // text, an order that differs from renderActionButton.
                SettingsComponents.SettingRow(b_2.A(code| 1), extra, action, label, text, composer, enabled, visible, checked);
                return unit;
        }
    }
}
