/*
 * Holds one licence feature: string resources for its title and description, a drawable for its
 * icon, and a FeatureColor.
 */
package app.license;

public final class LicenseFeature {
    public final int titleRes;
    public final int descriptionRes;
    public final int iconRes;
    public final FeatureColor color;

    public LicenseFeature(int titleRes, int descriptionRes, int iconRes, FeatureColor color) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
        this.color = color;
    }
}
