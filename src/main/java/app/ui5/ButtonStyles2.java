/*
 * Holds five shared ComponentStyle constants for buttons, each pairing a distinct integer with a
 * content value from ColorScheme2 or TypeScale and a false flag.
 */
package app.ui5;

import composables.ComponentStyle;

/** Cached composable lambda singletons. */
public abstract class ButtonStyles2 {

  public static final ComponentStyle primaryButton = new ComponentStyle(1110274152, ColorScheme2.primaryButtonContent, false);
  public static final ComponentStyle secondaryButton = new ComponentStyle(-1672183709, ColorScheme2.secondaryButtonContent, false);
  /**
   * outlinedButton is the content DatabaseCard passes to its kind-2 button.
   */
  public static final ComponentStyle outlinedButton = new ComponentStyle(-1209464925, TypeScale.outlinedButtonContent, false);
  public static final ComponentStyle textButton = new ComponentStyle(890273505, TypeScale.textButtonContent, false);
  public static final ComponentStyle iconButton = new ComponentStyle(618998667, ColorScheme2.iconButtonContent, false);
}
