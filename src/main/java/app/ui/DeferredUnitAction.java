/*
 * Wraps a ConfigItem that may be null in a Function0 that calls the item's c method when invoked
 * and returns Unit.a. The kind field selects one of fourteen switch branches (0 to 12 plus
 * default). Every branch runs the same null check and call, so any kind value, including a
 * negative or out-of-range one, behaves the same.
 */
package app.ui;

import b.ConfigItem;
import di.Function0;
import oh.Unit;

public final class DeferredUnitAction implements Function0 {
    /**
     * Used only to pick a branch. Because all branches match, it does not change the outcome and
     * can be any int.
     */
    public final int kind;
    /**
     * May be null. A null target makes invoke do nothing except return Unit.a, so the constructor
     * needs no check.
     */
    public final ConfigItem target;

    public DeferredUnitAction(ConfigItem configItem, int i) {
        this.kind = i;
        this.target = configItem;
    }

    @Override // di.Function0
    public final Object invoke() {
        // The call to c happens at invoke time, not at construction, so each invocation calls c
        // again on the same target; two invocations mean two calls.
        switch (this.kind) {
            case 0:
                ConfigItem configItem = this.target;
                // The field is final, so one null check per branch is enough; a target passed in
                // as null stays null for the life of this object.
                if (configItem != null) {
                    configItem.c();
                }
                return Unit.a;
            case 1:
                ConfigItem configItem2 = this.target;
                if (configItem2 != null) {
                    configItem2.c();
                }
                return Unit.a;
            case 2:
                ConfigItem configItem3 = this.target;
                if (configItem3 != null) {
                    configItem3.c();
                }
                return Unit.a;
            case 3:
                ConfigItem configItem4 = this.target;
                if (configItem4 != null) {
                    configItem4.c();
                }
                return Unit.a;
            case 4:
                ConfigItem configItem5 = this.target;
                if (configItem5 != null) {
                    configItem5.c();
                }
                return Unit.a;
            case 5:
                ConfigItem configItem6 = this.target;
                if (configItem6 != null) {
                    configItem6.c();
                }
                return Unit.a;
            case 6:
                ConfigItem configItem7 = this.target;
                if (configItem7 != null) {
                    configItem7.c();
                }
                return Unit.a;
            case 7:
                ConfigItem configItem8 = this.target;
                if (configItem8 != null) {
                    configItem8.c();
                }
                return Unit.a;
            case 8:
                ConfigItem configItem9 = this.target;
                if (configItem9 != null) {
                    configItem9.c();
                }
                return Unit.a;
            case 9:
                ConfigItem configItem10 = this.target;
                if (configItem10 != null) {
                    configItem10.c();
                }
                return Unit.a;
            case 10:
                ConfigItem configItem11 = this.target;
                if (configItem11 != null) {
                    configItem11.c();
                }
                return Unit.a;
            case 11:
                ConfigItem configItem12 = this.target;
                if (configItem12 != null) {
                    configItem12.c();
                }
                return Unit.a;
            case 12:
                ConfigItem configItem13 = this.target;
                if (configItem13 != null) {
                    configItem13.c();
                }
                return Unit.a;
            default:
                ConfigItem configItem14 = this.target;
                if (configItem14 != null) {
                    configItem14.c();
                }
                return Unit.a;
        }
    }
}
