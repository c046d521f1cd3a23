/*
 * A flow collector bound to the application that calls WidgetRenderer.updateAllWidgets for each
 * emitted value and returns Unit. Kind 0 expects oh.i values and any other kind StatusEvent
 * values. The value is only cast, never read, so both kinds perform the same refresh.
 */
package app.ui;

import app.chute.core.StatusEvent;
import app.widget.WidgetRenderer;
import com.calreza.chute.ChuteApplication;
import com.calreza.chute.widget.ChuteWidgetProvider;

import java.util.List;

public final class WidgetRefreshAction implements qi.FlowCollector {
    public final int kind;
    public final ChuteApplication application;

    public WidgetRefreshAction(ChuteApplication chuteApplication, int i) {
        this.kind = i;
        this.application = chuteApplication;
    }

    /**
     * Returns Unit directly after the refresh rather than suspending.
     */
    @Override // qi.FlowCollector
    public final Object emit(Object obj, app.coroutines.Continuation continuation) {
        ChuteApplication chuteApplication = this.application;
        switch (this.kind) {
            case 0:
                // The cast throws ClassCastException if an emitted value is not an oh.i, so the
                // kind must match the flow's element type.
                oh.i value = (oh.i) obj;
                List list = ChuteWidgetProvider.providers;
                WidgetRenderer.updateAllWidgets(chuteApplication);
                return oh.Unit.INSTANCE;
            default:
                StatusEvent event = (StatusEvent) obj;
                List list2 = ChuteWidgetProvider.providers;
                WidgetRenderer.updateAllWidgets(chuteApplication);
                return oh.Unit.INSTANCE;
        }
    }
}
