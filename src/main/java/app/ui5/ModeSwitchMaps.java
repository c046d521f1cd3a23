/*
 * Builds enum-to-case-number tables once at class load. Three are published: $EnumSwitchMapping$0
 * over PortCheckResult maps slots 0 and 1 to 1 and 2, while $EnumSwitchMapping$1 over
 * PortFieldError and $EnumSwitchMapping$2 over PortInputState map slots 0, 1 and 2 to 1, 2 and 3.
 * Slots are written by fixed position rather than through ordinal(), so reordering the constants
 * of any of these enums changes which constant each case number means. Slots that are not written
 * stay 0.
 */
package app.ui5;

import java.util.Set;

import app.network.PortCheckResult;
import app.network.PortFieldError;
import app.network.PortInputState;
import app.settings.SettingsPage;

public abstract class ModeSwitchMaps {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        // The array is sized by SettingsPage's constant count and written up to slot 35, so that
        // enum needs at least 36 constants; a shorter one throws ArrayIndexOutOfBoundsException,
        // which the NoSuchFieldError handlers do not catch.
        int[] iArr = new int[SettingsPage.values().length];
        try {
            iArr[21] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[22] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[23] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[24] = 4;
        } catch (NoSuchFieldError unused) {
        }
        // Slots are not numbered in order: 27 and 28 get 5 and 6 before 25 and 26 get 7 and 8, and
        // 31 and 32 get nothing, so case 7, for example, means slot 25.
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[27] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[28] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[25] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[26] = 8;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[29] = 9;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[30] = 10;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[33] = 11;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[34] = 12;
        } catch (NoSuchFieldError unused) {
        }
        try {
            Set pageSet = SettingsPage.pageSet;
            iArr[35] = 13;
        } catch (NoSuchFieldError unused) {
        }
        // Each table's length follows its own enum, so an enum with fewer constants than the
        // highest slot written here would fail in the same way.
        int[] iArr2 = new int[PortCheckResult.values().length];
        try {
            iArr2[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortCheckResult portCheckResult = PortCheckResult.PortInvalid;
            iArr2[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        $EnumSwitchMapping$0 = iArr2;
        int[] iArr3 = new int[PortFieldError.values().length];
        try {
            iArr3[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortFieldError portFieldError = PortFieldError.PortInvalid;
            iArr3[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortFieldError portFieldError = PortFieldError.PortInvalid;
            iArr3[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
        $EnumSwitchMapping$1 = iArr3;
        int[] iArr4 = new int[PortInputState.values().length];
        try {
            iArr4[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortInputState portInputState = PortInputState.PortInvalid;
            iArr4[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortInputState portInputState = PortInputState.PortInvalid;
            iArr4[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
        $EnumSwitchMapping$2 = iArr4;
    }
}
