/*
 * Delays one call of callback with a captured ChuteConfigurationDocument and returns nh.x_2.a.
 * Every mode value, including values outside 0 to 3, reaches the same call with the same document.
 * mode therefore changes no outcome, and the document passed is the one fixed at construction.
 */
package app.ui5;

import app.chute.core.ChuteConfigurationDocument;

public final class ParameterizedInvokeAction implements ci.a_2 {
    public final int mode;
    public final ci.c_2 callback;
    public final ChuteConfigurationDocument event;

    public ParameterizedInvokeAction(ci.c_2 callback, ChuteConfigurationDocument event, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.event = event;
    }

    @Override // ci.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.callback.invoke(this.event);
                return nh.x_2.a;
            case 1:
                this.callback.invoke(this.event);
                return nh.x_2.a;
            case 2:
                this.callback.invoke(this.event);
                return nh.x_2.a;
            case 3:
                this.callback.invoke(this.event);
                return nh.x_2.a;
            default:
                this.callback.invoke(this.event);
                return nh.x_2.a;
        }
    }
}
