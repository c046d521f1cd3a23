/*
 * Holds one shared FeatureFlag, built with argument 6, as a static default.
 */
package app.net.defaults;

import app.util.FeatureFlag;

public abstract class DefaultsHolder {
   public static final FeatureFlag defaultValue = new FeatureFlag(6);
}
