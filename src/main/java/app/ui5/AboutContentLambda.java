/*
 * Stores the arguments of one AboutActivity.localeOption call in final fields when it is built,
 * and repeats that call each time invoke runs with a composer. The second invoke argument must be
 * an Integer, but its value is never used. The changed argument passed on is worked out from flags
 * instead, and invoke returns Unit.
 */
package app.ui5;

import com.calreza.chute.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@link AboutActivity#localeOption} again with the captured arguments.
 */
public final class AboutContentLambda implements Function2 {

    public final AboutActivity activity;
    public final String title;
    public final Integer iconRes;
    public final boolean enabled;
    public final boolean visible;
    public final Function0 content;
    public final int flags;

    public AboutContentLambda(
            AboutActivity activity,
            String title,
            Integer iconRes,
            boolean enabled,
            boolean visible,
            Function0 content,
            int flags
    ) {
        this.activity = activity;
        this.title = title;
        this.iconRes = iconRes;
        this.enabled = enabled;
        this.visible = visible;
        this.content = content;
        this.flags = flags;
    }

    @Override
    public Object invoke(Object composerRaw, Object changedRaw) {
        u0.p_2 composer = (u0.p_2) composerRaw;
        ((Integer) changedRaw).getClass();
        int initial = AboutActivity.INITIAL_VALUE;
        int raw = flags;
        // Bit 0 is set before the conversion. For example, flags 6 becomes 7, and flags 7 stays 7.
        int combined = raw | 1;
        int changed = u0.b_2.C(combined);
        // The fields are passed in constructor order, followed by the composer and the converted
        // flags value.
        activity.localeOption(title, iconRes, enabled, visible, content, composer, changed);
        Unit u = Unit.INSTANCE;
        return u;
    }
}
