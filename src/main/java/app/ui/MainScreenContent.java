/*
 * Supplies four content lambdas bound to one MainActivity, chosen by index. Cases 0 to 2 each call
 * r0.s3_2.i with a MenuIcons icon and a MainActivityAction kept in the composer's slots. The
 * default case builds the main screen. It caches the activity's state holders, collects two shared
 * flows and works out an optional inactive-license title. It passes all of this to
 * SpinnerKt.Spinner through a MainScreenContent2 lambda, then emits BioVerifyScreen while
 * bioVerifyState is true. Every branch can be skipped by the composer, and its Z and p(false)
 * calls must stay paired.
 */
package app.ui;

import app.background.FormatUtils;
import app.compose.HashUtils;
import app.license.InactiveItems;
import app.license.LicenseNotificationHandler;
import app.license.StateHolders;
import com.calreza.chute.MainActivity;
import com.calreza.chute.R;
import di.Function0;
import di.Function2;
import oh.Unit;
import spinner.SpinnerKt;

public final class MainScreenContent implements Function2 {
    /**
     * Selects the branch in invoke: 0, 1 and 2 each pick a button with its own icon and action
     * code, and any other value builds the full main screen.
     */
    public final int index;
    /**
     * Supplies every cached state holder and each action target; it is also the value passed to
     * h() to decide when a cached action is rebuilt.
     */
    public final MainActivity this$0;

    public MainScreenContent(MainActivity mainActivity, int i2) {
        this.index = i2;
        this.this$0 = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0: {
                u0.p_2 composer = (u0.p_2) obj;
                // Nothing changed and the composer may skip this group
                if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // Opens a keyed section that the p(false) below balances before the button is
                    // drawn.
                    composer.Z(558400117);
                    MainActivity mainActivity = this.this$0;
                    // The flag from h(mainActivity), together with the empty-marker test below,
                    // decides whether the stored action is reused or replaced.
                    boolean changed = composer.h(mainActivity);
                    Object next = composer.N();
                    // A new MainActivityAction is built only on the first pass or when the flag is
                    // set. k0 writes it back, so later passes reuse the same instance.
                    if (changed || next == u0.l_2.a) {
                        next = new MainActivityAction(mainActivity, 14);
                        composer.k0(next);
                    }
                    // The cast holds because only MainActivityAction instances are written into
                    // this slot.
                    Function0 onClick = (Function0) next;
                    composer.p(false);
                    // Only the click action and the icon vary between the three buttons; the
                    // nulls, the false and the two trailing ints are the same in each.
                    r0.s3_2.i(onClick, null, false, null, null, null, MenuIcons.backIcon, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                u0.p_2 composer2 = (u0.p_2) obj;
                // Same skip test as case 0, applied to the low two bits of the second argument: 6
                // gives 6 & 3 = 2 and allows a skip if C() is true, while 7 gives 3 and always
                // draws.
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.C()) {
                    composer2.T();
                } else {
                    composer2.Z(558410623);
                    MainActivity mainActivity2 = this.this$0;
                    boolean changed2 = composer2.h(mainActivity2);
                    Object next2 = composer2.N();
                    if (changed2 || next2 == u0.l_2.a) {
                        // Action code 15 goes with the move icon, under the same reuse rule as
                        // case 0.
                        next2 = new MainActivityAction(mainActivity2, 15);
                        composer2.k0(next2);
                    }
                    Function0 onClick2 = (Function0) next2;
                    composer2.p(false);
                    r0.s3_2.i(onClick2, null, false, null, null, null, MenuIcons.moveIcon, composer2, 805306368, 510);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                u0.p_2 composer3 = (u0.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.C()) {
                    composer3.T();
                } else {
                    composer3.Z(558486571);
                    MainActivity mainActivity3 = this.this$0;
                    boolean changed3 = composer3.h(mainActivity3);
                    Object next3 = composer3.N();
                    if (changed3 || next3 == u0.l_2.a) {
                        // Differs from the other buttons only in action code 16 and the folder
                        // icon.
                        next3 = new MainActivityAction(mainActivity3, 16);
                        composer3.k0(next3);
                    }
                    Function0 onClick3 = (Function0) next3;
                    composer3.p(false);
                    r0.s3_2.i(onClick3, null, false, null, null, null, MenuIcons.folderIcon, composer3, 805306368, 510);
                }
                return Unit.INSTANCE;
            }
            default: {
                u0.p_2 composer4 = (u0.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.C()) {
                    composer4.T();
                } else {
                    // On the first pass each state holder is taken from the activity and stored in
                    // the composer. Later passes reuse the stored object even if the activity
                    // field has since been reassigned.
                    composer4.Z(-555166277);
                    Object next4 = composer4.N();
                    MainActivity mainActivity4 = this.this$0;
                    // u0.l_2.a marks a slot that has not been written yet, so each comparison
                    // against emptySlot below detects the first pass for that slot.
                    u0.r0_2 emptySlot = u0.l_2.a;
                    if (next4 == emptySlot) {
                        next4 = mainActivity4.spinnerState;
                        composer4.k0(next4);
                    }
                    u0.v0_2 spinnerState = (u0.v0_2) next4;
                    // Each later holder repeats the same read, empty test and k0 write, with
                    // rememberCachedKey given its own integer key in place of N().
                    Object licenseCheckValue = HashUtils.rememberCachedKey(-555164835, composer4, false);
                    if (licenseCheckValue == emptySlot) {
                        licenseCheckValue = mainActivity4.licenseCheckState;
                        composer4.k0(licenseCheckValue);
                    }
                    // Read as a Boolean when deciding the inactive-license title and also passed
                    // on to MainScreenContent2.
                    u0.v0_2 licenseCheckState = (u0.v0_2) licenseCheckValue;
                    Object configValue = HashUtils.rememberCachedKey(-555163133, composer4, false);
                    if (configValue == emptySlot) {
                        configValue = mainActivity4.configState;
                        composer4.k0(configValue);
                    }
                    u0.v0_2 configState = (u0.v0_2) configValue;
                    Object selectedTabValue = HashUtils.rememberCachedKey(-555161377, composer4, false);
                    if (selectedTabValue == emptySlot) {
                        selectedTabValue = mainActivity4.selectedTabState;
                        composer4.k0(selectedTabValue);
                    }
                    // Selected tab and page are cast to u0.a1_2, scroll offset and progress to
                    // u0.b1_2, and the rest to u0.v0_2. An activity field of another type fails
                    // here with ClassCastException.
                    u0.a1_2 selectedTabState = (u0.a1_2) selectedTabValue;
                    Object scrollOffsetValue = HashUtils.rememberCachedKey(-555159679, composer4, false);
                    if (scrollOffsetValue == emptySlot) {
                        scrollOffsetValue = mainActivity4.scrollOffsetState;
                        composer4.k0(scrollOffsetValue);
                    }
                    u0.b1_2 scrollOffsetState = (u0.b1_2) scrollOffsetValue;
                    Object progressValue = HashUtils.rememberCachedKey(-555157853, composer4, false);
                    if (progressValue == emptySlot) {
                        progressValue = mainActivity4.progressState;
                        composer4.k0(progressValue);
                    }
                    u0.b1_2 progressState = (u0.b1_2) progressValue;
                    Object serverListValue = HashUtils.rememberCachedKey(-555156097, composer4, false);
                    if (serverListValue == emptySlot) {
                        serverListValue = mainActivity4.serverListState;
                        composer4.k0(serverListValue);
                    }
                    u0.v0_2 serverListState = (u0.v0_2) serverListValue;
                    Object routeListValue = HashUtils.rememberCachedKey(-555154102, composer4, false);
                    if (routeListValue == emptySlot) {
                        routeListValue = mainActivity4.routeListState;
                        composer4.k0(routeListValue);
                    }
                    u0.v0_2 routeListState = (u0.v0_2) routeListValue;
                    Object keyDialogValue = HashUtils.rememberCachedKey(-555151832, composer4, false);
                    if (keyDialogValue == emptySlot) {
                        keyDialogValue = mainActivity4.keyDialogState;
                        composer4.k0(keyDialogValue);
                    }
                    u0.v0_2 keyDialogState = (u0.v0_2) keyDialogValue;
                    Object addServerValue = HashUtils.rememberCachedKey(-555149756, composer4, false);
                    if (addServerValue == emptySlot) {
                        addServerValue = mainActivity4.addServerState;
                        composer4.k0(addServerValue);
                    }
                    u0.v0_2 addServerState = (u0.v0_2) addServerValue;
                    Object qrScanValue = HashUtils.rememberCachedKey(-555147870, composer4, false);
                    if (qrScanValue == emptySlot) {
                        qrScanValue = mainActivity4.qrScanState;
                        composer4.k0(qrScanValue);
                    }
                    u0.v0_2 qrScanState = (u0.v0_2) qrScanValue;
                    Object routesDialogValue = HashUtils.rememberCachedKey(-555146013, composer4, false);
                    if (routesDialogValue == emptySlot) {
                        routesDialogValue = mainActivity4.routesDialogState;
                        composer4.k0(routesDialogValue);
                    }
                    u0.v0_2 routesDialogState = (u0.v0_2) routesDialogValue;
                    Object messageValue = HashUtils.rememberCachedKey(-555144026, composer4, false);
                    if (messageValue == emptySlot) {
                        messageValue = mainActivity4.messageState;
                        composer4.k0(messageValue);
                    }
                    u0.v0_2 messageState = (u0.v0_2) messageValue;
                    Object serviceValue = HashUtils.rememberCachedKey(-555142177, composer4, false);
                    if (serviceValue == emptySlot) {
                        serviceValue = mainActivity4.serviceState;
                        composer4.k0(serviceValue);
                    }
                    u0.v0_2 serviceState = (u0.v0_2) serviceValue;
                    Object profileValue = HashUtils.rememberCachedKey(-555140413, composer4, false);
                    if (profileValue == emptySlot) {
                        profileValue = mainActivity4.profileState;
                        composer4.k0(profileValue);
                    }
                    u0.v0_2 profileState = (u0.v0_2) profileValue;
                    Object databaseValue = HashUtils.rememberCachedKey(-555138426, composer4, false);
                    if (databaseValue == emptySlot) {
                        databaseValue = mainActivity4.databaseState;
                        composer4.k0(databaseValue);
                    }
                    u0.v0_2 databaseState = (u0.v0_2) databaseValue;
                    Object optionsValue = HashUtils.rememberCachedKey(-555136379, composer4, false);
                    if (optionsValue == emptySlot) {
                        optionsValue = mainActivity4.optionsState;
                        composer4.k0(optionsValue);
                    }
                    u0.v0_2 optionsState = (u0.v0_2) optionsValue;
                    Object selectedAppValue = HashUtils.rememberCachedKey(-555134198, composer4, false);
                    if (selectedAppValue == emptySlot) {
                        selectedAppValue = mainActivity4.selectedAppState;
                        composer4.k0(selectedAppValue);
                    }
                    u0.v0_2 selectedAppState = (u0.v0_2) selectedAppValue;
                    Object searchValue = HashUtils.rememberCachedKey(-555131961, composer4, false);
                    if (searchValue == emptySlot) {
                        searchValue = mainActivity4.searchState;
                        composer4.k0(searchValue);
                    }
                    u0.v0_2 searchState = (u0.v0_2) searchValue;
                    Object filterValue = HashUtils.rememberCachedKey(-555129949, composer4, false);
                    if (filterValue == emptySlot) {
                        filterValue = mainActivity4.filterState;
                        composer4.k0(filterValue);
                    }
                    u0.v0_2 filterState = (u0.v0_2) filterValue;
                    Object sortValue = HashUtils.rememberCachedKey(-555128061, composer4, false);
                    if (sortValue == emptySlot) {
                        sortValue = mainActivity4.sortState;
                        composer4.k0(sortValue);
                    }
                    u0.v0_2 sortState = (u0.v0_2) sortValue;
                    Object modeValue = HashUtils.rememberCachedKey(-555125876, composer4, false);
                    if (modeValue == emptySlot) {
                        modeValue = mainActivity4.modeState;
                        composer4.k0(modeValue);
                    }
                    u0.v0_2 modeState = (u0.v0_2) modeValue;
                    Object logDialogValue = HashUtils.rememberCachedKey(-555123544, composer4, false);
                    if (logDialogValue == emptySlot) {
                        logDialogValue = mainActivity4.logDialogState;
                        composer4.k0(logDialogValue);
                    }
                    u0.v0_2 logDialogState = (u0.v0_2) logDialogValue;
                    Object aboutValue = HashUtils.rememberCachedKey(-555121435, composer4, false);
                    if (aboutValue == emptySlot) {
                        aboutValue = mainActivity4.aboutState;
                        composer4.k0(aboutValue);
                    }
                    u0.v0_2 aboutState = (u0.v0_2) aboutValue;
                    Object bioVerifyValue = HashUtils.rememberCachedKey(-555119617, composer4, false);
                    if (bioVerifyValue == emptySlot) {
                        bioVerifyValue = mainActivity4.bioVerifyState;
                        composer4.k0(bioVerifyValue);
                    }
                    // The u0.v0_2 value is held through the u0.i2 type, which is enough for the
                    // getValue call further down.
                    u0.i2 bioVerifyState = (u0.v0_2) bioVerifyValue;
                    Object pageValue = HashUtils.rememberCachedKey(-555117688, composer4, false);
                    if (pageValue == emptySlot) {
                        pageValue = mainActivity4.pageState;
                        composer4.k0(pageValue);
                    }
                    u0.a1_2 pageState = (u0.a1_2) pageValue;
                    Object importValue = HashUtils.rememberCachedKey(-555115645, composer4, false);
                    if (importValue == emptySlot) {
                        importValue = mainActivity4.importState;
                        composer4.k0(importValue);
                    }
                    u0.v0_2 importState = (u0.v0_2) importValue;
                    // Balances the Z call made at the top of this branch, after the last activity
                    // holder is cached.
                    composer4.p(false);
                    // Both flows are turned into state holders on every pass. The first is handed
                    // to MainScreenContent2, and the second feeds the title test and is also
                    // handed on.
                    u0.v0_2 collectAsState = u0.b_2.l(StateHolders.stateFlow, composer4);
                    u0.v0_2 collectAsState2 = u0.b_2.l(LicenseNotificationHandler.inactiveItems, composer4);
                    composer4.Z(-555108565);
                    // toggleState is the only holder created here rather than taken from the
                    // activity. It starts as false, and the same instance is kept for later
                    // passes.
                    Object next5 = composer4.N();
                    if (next5 == emptySlot) {
                        next5 = u0.b_2.t(Boolean.FALSE);
                        composer4.k0(next5);
                    }
                    u0.v0_2 toggleState = (u0.v0_2) next5;
                    // Title shown only while the license check is on and the license is inactive
                    String inactiveTitle = ((Boolean) FormatUtils.readBooleanState(composer4, false, -555103919, licenseCheckState)).booleanValue()
                            && !((InactiveItems) collectAsState2.getValue()).isEmpty() ? dg.g_2.c(R.string.lic_inactive_title, composer4) : null;
                    // The open and close actions capture only spinnerState, which is itself
                    // cached, so each is built once and reused. They differ only in the code given
                    // to StateResetAction2.
                    Object openValue = HashUtils.rememberCachedKey(-555094465, composer4, false);
                    if (openValue == emptySlot) {
                        openValue = new StateResetAction2(spinnerState, 18);
                        composer4.k0(openValue);
                    }
                    // Both slots are read back as Function0, so only a Function0 may be stored in
                    // them.
                    Function0 onOpen = (Function0) openValue;
                    Object closeValue = HashUtils.rememberCachedKey(-555096097, composer4, false);
                    if (closeValue == emptySlot) {
                        closeValue = new StateResetAction2(spinnerState, 19);
                        composer4.k0(closeValue);
                    }
                    Function0 onClose = (Function0) closeValue;
                    // Balances the Z call made before toggleState was read.
                    composer4.p(false);
                    // Spinner gets the cached state, both actions, and a content lambda that
                    // c1.k_2.d wraps under a fixed key. MainScreenContent2 receives twenty-seven
                    // values whose order must match its constructor, including inactiveTitle,
                    // which may be null.
                    SpinnerKt.Spinner(spinnerState, onOpen, onClose,
                            c1.k_2.d(372354333,
                            new MainScreenContent2(licenseCheckState, collectAsState, toggleState, mainActivity4, routesDialogState, messageState, serviceState, profileState, databaseState, optionsState, selectedAppState, filterState,
                            sortState, searchState, modeState, addServerState, logDialogState, aboutState, importState, selectedTabState, routeListState, inactiveTitle, pageState, configState, scrollOffsetState, progressState,
                            collectAsState2), composer4), composer4, 3510, 0);
                    // Unboxing requires bioVerifyState to hold a non-null Boolean. While it is
                    // true, BioVerifyScreen is emitted after the spinner with a MainActivityAction
                    // of code 0, cached and rebuilt under the same rule as the button actions.
                    if ((Boolean) bioVerifyState.getValue()) {
                        composer4.Z(-554476515);
                        boolean changed4 = composer4.h(mainActivity4);
                        Object next6 = composer4.N();
                        if (changed4 || next6 == emptySlot) {
                            next6 = new MainActivityAction(mainActivity4, 0);
                            composer4.k0(next6);
                        }
                        Function0 onVerified = (Function0) next6;
                        composer4.p(false);
                        MainScreenKt.BioVerifyScreen(onVerified, composer4, 0);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
