/*
 * Calls ChuteWidgetFlags.updateAllWidgets with the captured application in response to each value
 * passed to d, then returns nh.x_2.a. Branch 0 and every index other than 1 do this
 * unconditionally. Branch 1 treats the value as a Boolean and makes the call only when the value
 * is true and the VpnController snapshot status is McpRunState.RUNNING.
 */
package app.ui5;

import java.util.List;

import app.callbacks2.McpRunState;
import app.callbacks2.VpnController;
import app.callbacks2.VpnSnapshot;

import com.calreza.chute.ChuteApplication;
import com.calreza.chute.widget.ChuteWidgetProvider;

import widget.ChuteWidgetFlags;

public final class WidgetUpdateAction implements pi.i {
    public final int $switch_field;
    public final ChuteApplication f$0;

    public WidgetUpdateAction(ChuteApplication chuteApplication, int i) {
        this.$switch_field = i;
        this.f$0 = chuteApplication;
    }

    @Override
    public final Object d(Object obj, sh.c_2 continuation) {
        ChuteApplication chuteApplication = this.f$0;
        switch (this.$switch_field) {
            case 0:
                List list = ChuteWidgetProvider.largeSizes;
                ChuteWidgetFlags.updateAllWidgets(chuteApplication);
                break;
            case 1:
                // A false value, or true while the status is anything else, skips the update; a
                // null value throws NullPointerException on unboxing.
                if (((Boolean) obj).booleanValue() && ((VpnSnapshot) VpnController.stateStore.snapshot.getValue()).status == McpRunState.RUNNING) {
                    List list2 = ChuteWidgetProvider.largeSizes;
                    ChuteWidgetFlags.updateAllWidgets(chuteApplication);
                }
                break;
            default:
                List list3 = ChuteWidgetProvider.largeSizes;
                ChuteWidgetFlags.updateAllWidgets(chuteApplication);
                break;
        }
        return nh.x_2.a;
    }
}
