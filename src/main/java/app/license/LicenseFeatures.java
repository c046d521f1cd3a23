/*
 * Fixed, ordered list of eleven LicenseFeature entries, each giving title and description strings,
 * an icon drawable and a colour.
 */
package app.license;

import com.calreza.chute.R;

import java.util.Arrays;
import java.util.List;

/**
 * Declared abstract and holding only a static field, so it is never instantiated.
 */
public abstract class LicenseFeatures {
    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
     * UnsupportedOperationException while set still works. Because the field is public and shared,
     * a set call changes the list for every reader. Entries keep the order shown. The last two
     * entries both use FeatureColor.Yellow, so a colour does not identify a single feature.
     */
    public static final List<LicenseFeature> features = Arrays.asList(new LicenseFeature[]{new LicenseFeature(R.string.lic_feature_multiple_title, R.string.lic_feature_multiple_description, R.drawable.ic_pro_feature_layers, FeatureColor.Blue), new LicenseFeature(R.string.lic_feature_channels_title, R.string.lic_feature_channels_description, R.drawable.ic_pro_feature_add_circle, FeatureColor.Teal), new LicenseFeature(R.string.lic_feature_switching_title, R.string.lic_feature_switching_description, R.drawable.ic_pro_feature_swap_horiz, FeatureColor.Pink), new LicenseFeature(R.string.lic_feature_copies_title, R.string.lic_feature_copies_description, R.drawable.ic_pro_feature_content_copy, FeatureColor.Gray), new LicenseFeature(R.string.lic_feature_mitm_title, R.string.lic_feature_mitm_description, R.drawable.ic_pro_feature_shield_lock, FeatureColor.Indigo), new LicenseFeature(R.string.lic_feature_recorder_title, R.string.lic_feature_recorder_description, R.drawable.ic_pro_feature_radio_button_checked, FeatureColor.Red), new LicenseFeature(R.string.lic_feature_rewrites_title, R.string.lic_feature_rewrites_description, R.drawable.ic_pro_feature_sync, FeatureColor.Orange), new LicenseFeature(R.string.lic_feature_scripts_title, R.string.lic_feature_scripts_description, R.drawable.ic_pro_feature_data_object, FeatureColor.Purple), new LicenseFeature(R.string.lic_feature_server_title, R.string.lic_feature_server_description, R.drawable.ic_pro_feature_lan, FeatureColor.Green), new LicenseFeature(R.string.lic_feature_automation_title, R.string.lic_feature_automation_description, R.drawable.ic_pro_feature_bolt, FeatureColor.Yellow), new LicenseFeature(R.string.lic_feature_mcp_title, R.string.lic_feature_mcp_description, R.drawable.ic_pro_feature_auto_awesome, FeatureColor.Yellow)});
}
