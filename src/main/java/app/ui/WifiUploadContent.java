/*
 * Composes the Wi-Fi upload screen from the activity's state. Any kind other than 0 builds the
 * outer Spinner, giving it the activity's spinner state, two activity actions and, as content, a
 * nested kind 0 instance over the same activity and ConfigItem. Kind 0 reads port, address,
 * address list and file list from the activity's states, then draws WifiShareContent with one
 * ConfigItem action and one activity action. It adds an ImportDialog while importState holds a
 * WireGuardImport. Each handler is remembered in its own replace group and rebuilt only when the
 * instance it captures changes.
 */
package app.ui;

import app.composition.ComposeSupportKt;
import app.convert.WireGuardImport;
import app.functions.Function0;
import app.functions.Function2;
import app.model.ConfigItem;
import app.runtime.Composer;
import app.runtime.ComposerEmpty;
import app.runtime.EmptySlot;
import app.runtime.MutableState2;
import app.stdlib.Unit;
import app.ui3.ImportDialogKt;
import app.ui3.WifiScreens;
import com.calreza.chute.WifiUploadActivity;
import spinner.SpinnerKt;

import java.util.List;

public final class WifiUploadContent implements Function2 {
    public final WifiUploadActivity activity;
    public final ConfigItem ruleForm;

    public final int kind;

    public WifiUploadContent(WifiUploadActivity wifiUploadActivity, ConfigItem configItem, int i) {
        this.kind = i;
        this.activity = wifiUploadActivity;
        this.ruleForm = configItem;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                Composer composer = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
                    WifiUploadActivity wifiUploadActivity = this.activity;
                    // All four values are read before the groups below; the casts expect a Number,
                    // a String and two Lists, and any other type raises ClassCastException.
                    int iIntValue = ((Number) wifiUploadActivity.serverPortState.getValue()).intValue();
                    String str = (String) wifiUploadActivity.serverAddressState.getValue();
                    List list = (List) wifiUploadActivity.addressesState.getValue();
                    List list2 = (List) wifiUploadActivity.filesState.getValue();
                    composer.startReplaceGroup(840273238);
                    ConfigItem configItem = this.ruleForm;
                    boolean zH = composer.changedInstance(configItem);
                    Object objN = composer.rememberedValue();
                    EmptySlot emptySlot = ComposerEmpty.EMPTY;
                    // DeferredUnitAction variant 8 captures only the ConfigItem, so that instance
                    // is the only input compared.
                    if (zH || objN == emptySlot) {
                        DeferredUnitAction deferredUnitAction = new DeferredUnitAction(configItem, 8);
                        composer.updateRememberedValue(deferredUnitAction);
                        objN = deferredUnitAction;
                    }
                    Function0 function0 = (Function0) objN;
                    composer.end(false);
                    composer.startReplaceGroup(840275893);
                    boolean zH2 = composer.changedInstance(wifiUploadActivity);
                    Object objN2 = composer.rememberedValue();
                    // WifiUploadAction variant 2 becomes the second callback of WifiShareContent
                    // and, like the other activity handlers here, is rebuilt only when the
                    // activity instance changes.
                    if (zH2 || objN2 == emptySlot) {
                        WifiUploadAction wifiUploadAction = new WifiUploadAction(wifiUploadActivity, 2);
                        composer.updateRememberedValue(wifiUploadAction);
                        objN2 = wifiUploadAction;
                    }
                    Function0 function02 = (Function0) objN2;
                    composer.end(false);
                    WifiScreens.WifiShareContent(iIntValue, str, list, list2, function0, function02, composer, 0);
                    WireGuardImport wireGuardImport = (WireGuardImport) wifiUploadActivity.importState.getValue();
                    // While importState is null, no group is started and no handler is created;
                    // otherwise WifiUploadAction variant 3 is remembered and passed to
                    // ImportDialog with the import.
                    if (wireGuardImport != null) {
                        composer.startReplaceGroup(-108541623);
                        boolean zH3 = composer.changedInstance(wifiUploadActivity);
                        Object objN3 = composer.rememberedValue();
                        if (zH3 || objN3 == emptySlot) {
                            WifiUploadAction wifiUploadAction2 = new WifiUploadAction(wifiUploadActivity, 3);
                            composer.updateRememberedValue(wifiUploadAction2);
                            objN3 = wifiUploadAction2;
                        }
                        Function0 function03 = (Function0) objN3;
                        composer.end(false);
                        ImportDialogKt.ImportDialog(wireGuardImport, function03, composer, 0);
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            default:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.getSkipping()) {
                    composer2.startReplaceGroup(1013316925);
                    Object objN4 = composer2.rememberedValue();
                    WifiUploadActivity wifiUploadActivity2 = this.activity;
                    EmptySlot emptySlot2 = ComposerEmpty.EMPTY;
                    // The spinner state is remembered only when the slot is empty, and the check
                    // is not keyed on the activity, so later passes keep the first spinnerState
                    // read even if a different activity instance arrives.
                    if (objN4 == emptySlot2) {
                        objN4 = wifiUploadActivity2.spinnerState;
                        composer2.updateRememberedValue(objN4);
                    }
                    MutableState2 mutableState2 = (MutableState2) objN4;
                    composer2.end(false);
                    composer2.startReplaceGroup(1013320257);
                    boolean zH4 = composer2.changedInstance(wifiUploadActivity2);
                    Object objN5 = composer2.rememberedValue();
                    // WifiUploadAction variant 0 becomes the Spinner's second argument and sits in
                    // its own group, so its remembered slot stays separate from variant 1's.
                    if (zH4 || objN5 == emptySlot2) {
                        WifiUploadAction wifiUploadAction3 = new WifiUploadAction(wifiUploadActivity2, 0);
                        composer2.updateRememberedValue(wifiUploadAction3);
                        objN5 = wifiUploadAction3;
                    }
                    Function0 function04 = (Function0) objN5;
                    composer2.end(false);
                    composer2.startReplaceGroup(1013318497);
                    boolean zH5 = composer2.changedInstance(wifiUploadActivity2);
                    Object objN6 = composer2.rememberedValue();
                    // WifiUploadAction variant 1 becomes the Spinner's third argument.
                    if (zH5 || objN6 == emptySlot2) {
                        WifiUploadAction wifiUploadAction4 = new WifiUploadAction(wifiUploadActivity2, 1);
                        composer2.updateRememberedValue(wifiUploadAction4);
                        objN6 = wifiUploadAction4;
                    }
                    Function0 function05 = (Function0) objN6;
                    composer2.end(false);
                    // The content is a kind 0 instance built on each pass and handed to
                    // rememberKeyed under a fixed key, carrying the same activity and ConfigItem.
                    SpinnerKt.Spinner(mutableState2, function04, function05, ComposeSupportKt.rememberKeyed(-22131121, new WifiUploadContent(wifiUploadActivity2, this.ruleForm, 0), composer2), composer2, 3078, 0);
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
        }
    }
}
