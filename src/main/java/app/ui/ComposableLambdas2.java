/*
 * Holds five more shared ComposableLambda instances, built once at class initialization, pairing
 * MenuItemContent and ButtonContent entries with fixed keys distinct from those in
 * ComposableLambdas and the same false flag.
 */
package app.ui;

import app.composition.ComposableLambda;

public abstract class ComposableLambdas2 {
    public static final ComposableLambda lambda1 = new ComposableLambda(1110274152, MenuItemContent.backItem, false);
    public static final ComposableLambda lambda2 = new ComposableLambda(-1672183709, MenuItemContent.divider, false);
    public static final ComposableLambda lambda3 = new ComposableLambda(-1209464925, ButtonContent.saveSettings, false);
    public static final ComposableLambda lambda4 = new ComposableLambda(890273505, ButtonContent.cancelSettingsSave, false);
    public static final ComposableLambda lambda5 = new ComposableLambda(618998667, MenuItemContent.geoIpCustomUrlItem, false);
}
