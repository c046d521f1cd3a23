/*
 * Builds a lookup table at class load, indexed by KLLogLevel ordinal, that gives each level a case
 * number from 1 (Fatal) to 8 (None) in the order listed; slots for any other constant stay 0. Each
 * write sits in its own try that catches NoSuchFieldError, so a level absent at run time leaves
 * its slot at 0 and class initialization still succeeds.
 */
package app.ui5;

import app.status.OperationStatus;

import com.CalreZa.KLNEKit.Manager.KLLogLevel;

public abstract class LogLevelSwitchMaps {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Filled by fixed slot: slot 1 gets 1, slot 2 gets 2 and slot 0 gets 3.
        int[] iArr = new int[OperationStatus.values().length];
        try {
            iArr[1] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            OperationStatus operationStatus = OperationStatus.OK;
            iArr[2] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            OperationStatus operationStatus = OperationStatus.OK;
            iArr[0] = 3;
        } catch (NoSuchFieldError unused) {
        }
        int[] iArr2 = new int[KLLogLevel.values().length];
        try {
            iArr2[KLLogLevel.Fatal.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.Warning.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.Notify.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.Info.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // For example, Verbose.ordinal() indexes the slot holding 5.
            iArr2[KLLogLevel.Verbose.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.Developer.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.Developing.ordinal()] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr2[KLLogLevel.None.ordinal()] = 8;
        } catch (NoSuchFieldError unused) {
        }
        $EnumSwitchMapping$0 = iArr2;
    }
}
