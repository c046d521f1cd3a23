/*
 * Holds seven shared f_2 instances, each created once when the class initializes, from a fixed
 * int, a content member and false. Five take their content from SettingsScreenContent and two from
 * ConfigButtonContent, and the field names do not follow the content they carry.
 */
package app.ui;

import app.composition.f_2;

/**
 * Keyed composable lambda singletons.
 */
public abstract class KeyDefaults {
    public static final f_2 titleKey =
            new f_2(836439229, SettingsScreenContent.AppListTitle, false);

    public static final f_2 bodyKey =
            new f_2(11490140, SettingsScreenContent.SetBackNavigationBar, false);

    public static final f_2 hintKey =
            new f_2(-68324411, SettingsScreenContent.EmptyContentSecondary, false);

    public static final f_2 colorKey =
            new f_2(709598100, SettingsScreenContent.AppListSearchHint, false);

    public static final f_2 shapeKey =
            new f_2(-1432262378, SettingsScreenContent.AppListSearchBar, false);

    public static final f_2 leadingKey =
            new f_2(-1320081836, ConfigButtonContent.RELOAD_APPS, false);

    public static final f_2 trailingKey =
            new f_2(-279565607, ConfigButtonContent.RETRY_APPS, false);

}
