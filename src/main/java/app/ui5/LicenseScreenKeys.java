/*
 * Holds seven shared c1.f_2 instances, each built from a fixed int, a lambda and false. The first
 * five take lambdas from SettingsComposables and the last two take denyTitle and denyMessage from
 * VpnPrepareDenied. All are created once, when the class initialises.
 */
package app.ui5;

public abstract class LicenseScreenKeys {
    public static final c1.f_2 key1 = new c1.f_2(836439229, SettingsComposables.appListTitleLambda, false);
    public static final c1.f_2 key2 = new c1.f_2(11490140, SettingsComposables.backToolbarLambda, false);
    public static final c1.f_2 key3 = new c1.f_2(-68324411, SettingsComposables.emptySearchLambda, false);
    public static final c1.f_2 key4 = new c1.f_2(709598100, SettingsComposables.appListSearchHintLambda, false);
    public static final c1.f_2 key5 = new c1.f_2(-1432262378, SettingsComposables.appListSearchLambda, false);
    public static final c1.f_2 key6 = new c1.f_2(-1320081836, VpnPrepareDenied.denyTitle, false);
    public static final c1.f_2 key7 = new c1.f_2(-279565607, VpnPrepareDenied.denyMessage, false);
}
