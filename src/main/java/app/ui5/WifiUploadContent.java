/*
 * Function2 composable content for WifiUploadActivity, with two kinds where one nests the other.
 * The default kind gets formState and two WifiUploadStateReset actions, codes 0 and 1. It then
 * calls ScreenScaffold with a content block that is a new kind-0 WifiUploadContent sharing the
 * same activity and model. Kind 0 reads the activity's tabIndex, title, items and extraItems
 * states and draws WifiShareContent with a CloseableRunner and a code-2 reset. It adds the import
 * dialog only while pendingImport is non-null. Callbacks are reused from the composer unless the
 * checks below rebuild them.
 */
package app.ui5;

import com.calreza.chute.WifiUploadActivity;

import app.binding.WireGuardImport;
import app.tunnel.CloseableRunner;
import app.ui2.ScreenScaffold;
import app.util2.ImportDialog;
import app.util2.WifiShareUi;
import b.h0_2;
import ci.Function0;
import ci.Function2;
import java.util.List;
import nh.Unit;
import u0.Composer;
import u0.MutableState;
import u0.l_2;

public final class WifiUploadContent implements Function2
{
    public final int kind;
    public final WifiUploadActivity activity;
    public final h0_2 model;

    public WifiUploadContent(WifiUploadActivity wifiUploadActivity, h0_2 model, int kind)
    {
        this.kind = kind;
        this.activity = wifiUploadActivity;
        this.model = model;
    }

    @Override
    public final Object invoke(Object o, Object o2)
    {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer)o;
                // Both branches use the same skip rule. When the int's low two bits equal 2 and
                // C() returns true, only T() runs and no state is read.
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    WifiUploadActivity wifiUploadActivity = this.activity;
                    // tabIndex may hold any Number and is narrowed with intValue. title, items and
                    // extraItems are cast to String and List, so a stored value of another type
                    // throws ClassCastException.
                    int intValue = ((Number)wifiUploadActivity.tabIndex.getValue()).intValue();
                    String title = (String)wifiUploadActivity.title.getValue();
                    List items = (List)wifiUploadActivity.items.getValue();
                    List extraItems = (List)wifiUploadActivity.extraItems.getValue();
                    composer.Z(840273238);
                    h0_2 model = this.model;
                    // The close action is rebuilt when h(model) is true or N() returns the
                    // sentinel. The reset actions below test h(wifiUploadActivity) instead.
                    boolean changed = composer.h(model);
                    Object remembered = composer.N();
                    Object empty = l_2.a;
                    if (changed || remembered == empty) {
                        remembered = new CloseableRunner(model, 11);
                        composer.k0(remembered);
                    }
                    Function0 closeAction = (Function0)remembered;
                    composer.p(false);
                    composer.Z(840275893);
                    boolean changed2 = composer.h(wifiUploadActivity);
                    Object remembered2 = composer.N();
                    if (changed2 || remembered2 == empty) {
                        remembered2 = new WifiUploadStateReset(wifiUploadActivity, 2);
                        composer.k0(remembered2);
                    }
                    Function0 resetAction = (Function0)remembered2;
                    composer.p(false);
                    WifiShareUi.WifiShareContent(
                            intValue, title, items, extraItems, closeAction, resetAction,
                            composer, 0
                    );
                    // pendingImport is read after WifiShareContent has been called, so the dialog
                    // comes after the main content. When it is null, nothing for the dialog is
                    // emitted, including its Z and p(false) calls.
                    WireGuardImport pendingImport = (WireGuardImport)wifiUploadActivity.pendingImport.getValue();
                    if (pendingImport != null) {
                        composer.Z(-108541623);
                        boolean changed3 = composer.h(wifiUploadActivity);
                        Object remembered3 = composer.N();
                        if (changed3 || remembered3 == empty) {
                            remembered3 = new WifiUploadStateReset(wifiUploadActivity, 3);
                            composer.k0(remembered3);
                        }
                        Function0 dismissAction = (Function0)remembered3;
                        composer.p(false);
                        // The dismiss action is WifiUploadStateReset code 3 on the same activity.
                        // The last argument here is 8, while WifiShareContent gets 0.
                        ImportDialog.showImportDialog(pendingImport, dismissAction, composer, 8);
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer)o;
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    composer.Z(1013316925);
                    Object remembered = composer.N();
                    WifiUploadActivity wifiUploadActivity = this.activity;
                    Object empty = l_2.a;
                    // formState is cached on the sentinel check alone, with no h() test. Once
                    // stored, that MutableState is reused even if a later pass is given a
                    // different activity.
                    if (remembered == empty) {
                        remembered = wifiUploadActivity.formState;
                        composer.k0(remembered);
                    }
                    MutableState mutableState = (MutableState)remembered;
                    composer.p(false);
                    composer.Z(1013320257);
                    boolean changed4 = composer.h(wifiUploadActivity);
                    Object remembered2 = composer.N();
                    if (changed4 || remembered2 == empty) {
                        // The code-0 reset is built before the code-1 reset. They become the
                        // scaffold's second and third arguments, and both are rebuilt when
                        // h(wifiUploadActivity) returns true.
                        remembered2 = new WifiUploadStateReset(wifiUploadActivity, 0);
                        composer.k0(remembered2);
                    }
                    Function0 primaryAction = (Function0)remembered2;
                    composer.p(false);
                    composer.Z(1013318497);
                    boolean changed5 = composer.h(wifiUploadActivity);
                    Object remembered3 = composer.N();
                    if (changed5 || remembered3 == empty) {
                        remembered3 = new WifiUploadStateReset(wifiUploadActivity, 1);
                        composer.k0(remembered3);
                    }
                    Function0 secondaryAction = (Function0)remembered3;
                    composer.p(false);
                    // A new kind-0 WifiUploadContent is built on every pass and wrapped through
                    // c1.k_2.d with a fixed int. As a result, this branch's scaffold always hosts
                    // kind-0 content with the same activity and model.
                    ScreenScaffold.ScreenScaffold(
                            mutableState, primaryAction, secondaryAction,
                            c1.k_2.d(
                                    -22131121,
                                    new WifiUploadContent(wifiUploadActivity, this.model, 0),
                                    composer
                            ), composer, 3078, 0
                    );
                }
                return Unit.INSTANCE;
            }
        }
    }
}
