/*
 * Updates two captured state holders in one of several fixed ways chosen by index. The holders
 * receive Booleans, null or a ServiceState depending on the case, so this class does not fix their
 * value types.
 */
package app.ui;

import di.Function0;
import oh.Unit;

public final class StateResetAction implements Function0 {
    public final int index;
    public final u0.v0_2 $showKeyDialog;
    public final u0.v0_2 $keyDialogSource;

    public StateResetAction(u0.v0_2 showKeyDialog, u0.v0_2 keyDialogSource, int i2) {
        this.index = i2;
        this.$showKeyDialog = showKeyDialog;
        this.$keyDialogSource = keyDialogSource;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                this.$showKeyDialog.setValue(Boolean.FALSE);
                this.$keyDialogSource.setValue(ServiceState.Activation);
                return Unit.INSTANCE;
            case 1:
                // Case 1 reads the first holder as a Boolean, so it must hold a non-null Boolean
                // here. The second holder is set to FALSE only when the first is false and is
                // otherwise left unchanged.
                boolean booleanValue = ((Boolean) this.$showKeyDialog.getValue()).booleanValue();
                if (!booleanValue) {
                    this.$keyDialogSource.setValue(Boolean.FALSE);
                }
                return Unit.INSTANCE;
            case 2:
                // Cases 2 to 4 set both holders to null, while case 5 and any higher index set the
                // first to null and the second to TRUE.
                this.$showKeyDialog.setValue(null);
                this.$keyDialogSource.setValue(null);
                return Unit.INSTANCE;
            case 3:
                this.$showKeyDialog.setValue(null);
                this.$keyDialogSource.setValue(null);
                return Unit.INSTANCE;
            case 4:
                this.$showKeyDialog.setValue(null);
                this.$keyDialogSource.setValue(null);
                return Unit.INSTANCE;
            case 5:
                this.$showKeyDialog.setValue(null);
                this.$keyDialogSource.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                this.$showKeyDialog.setValue(null);
                this.$keyDialogSource.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
        }
    }
}
