/*
 * Lookup table from KLReportEventType ordinals to case numbers 1 through 10, filled once when the
 * class is initialized, so a switch over the event type can branch on an int. Ordinals of types
 * not listed here stay 0.
 */
package app.vpn2;

import com.CalreZa.KLNEKit.Manager.KLReportEventType;

public abstract class ReportEventMapping {
    /**
     * The table is indexed by ordinal(), so for example the slot for PolicyGroupSwitch holds 5.
     */
    public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Manager$KLReportEventType;

    static {
        int[] ordinals = new int[KLReportEventType.values().length];
        // Each assignment sits in its own try block. A constant missing from the enum at run time
        // throws NoSuchFieldError, which leaves only that slot at 0 while the others are still
        // filled.
        try {
            ordinals[KLReportEventType.MassConnectionFailure.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.ServiceUnavailable.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.TrafficSurge.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.ConfigAutoUpdateFailed.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.PolicyGroupSwitch.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.TailscaleHomeDERPChanged.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.TailscaleEvent.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.ExitIPChanged.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.PathBlackhole.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[KLReportEventType.RuleNotification.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$CalreZa$KLNEKit$Manager$KLReportEventType = ordinals;
    }
}
