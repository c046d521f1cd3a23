/*
 * Holds twenty-one shared ComponentStyle constants for text and surface roles. Each pairs a
 * distinct integer with a content value from TypeScale, ColorScheme2, ShapeTokens or SpacingTokens
 * and a false flag. Each is created once when the class initializes and is then shared by every
 * reader.
 */
package app.ui5;

import composables.ComponentStyle;

/** Cached composable lambda singletons. */
public abstract class TextStyles {

  /**
   * appBarStyle reads ShapeTokens, linkStyle reads ColorScheme2, and the other five in this group
   * read TypeScale.
   */
  public static final ComponentStyle appBarStyle = new ComponentStyle(-33212678, ShapeTokens.appBarContent, false);
  public static final ComponentStyle titleStyle = new ComponentStyle(-1927556179, TypeScale.titleContent, false);
  public static final ComponentStyle subtitleStyle = new ComponentStyle(-1256082991, TypeScale.subtitleContent, false);
  public static final ComponentStyle bodyStyle = new ComponentStyle(-1496565172, TypeScale.bodyContent, false);
  public static final ComponentStyle captionStyle = new ComponentStyle(1897479541, TypeScale.captionContent, false);
  /**
   * headerStyle, together with labelStyle, hintStyle and chipStyle below, is used by
   * ControlPanelContent2 as the content of its kind 0 to 3 buttons.
   */
  public static final ComponentStyle headerStyle = new ComponentStyle(1704451630, TypeScale.headerContent, false);
  public static final ComponentStyle linkStyle = new ComponentStyle(-1597771383, ColorScheme2.linkContent, false);

  /**
   * labelStyle, hintStyle, chipStyle, listStyle, sheetStyle and snackbarStyle read TypeScale;
   * errorStyle reads ShapeTokens; tabStyle reads SpacingTokens; the rest read ColorScheme2.
   */
  public static final ComponentStyle labelStyle = new ComponentStyle(-639848783, TypeScale.labelContent, false);
  public static final ComponentStyle hintStyle = new ComponentStyle(1762433903, TypeScale.hintContent, false);
  public static final ComponentStyle errorStyle = new ComponentStyle(-1539789110, ShapeTokens.errorContent, false);
  public static final ComponentStyle buttonStyle = new ComponentStyle(-338647767, ColorScheme2.buttonContent, false);
  public static final ComponentStyle tabStyle = new ComponentStyle(-1083227320, SpacingTokens.tabContent, false);
  public static final ComponentStyle chipStyle = new ComponentStyle(1372184070, TypeScale.chipContent, false);
  public static final ComponentStyle tooltipStyle = new ComponentStyle(1900029025, ColorScheme2.tooltipContent, false);
  public static final ComponentStyle dialogStyle = new ComponentStyle(-652867147, ColorScheme2.dialogContent, false);
  public static final ComponentStyle menuStyle = new ComponentStyle(-1946145726, ColorScheme2.menuContent, false);
  public static final ComponentStyle listStyle = new ComponentStyle(903245603, TypeScale.listContent, false);
  public static final ComponentStyle cardStyle = new ComponentStyle(1612094659, ColorScheme2.cardContent, false);
  public static final ComponentStyle sheetStyle = new ComponentStyle(936874918, TypeScale.sheetContent, false);
  public static final ComponentStyle snackbarStyle = new ComponentStyle(-1201149219, TypeScale.snackbarContent, false);
  public static final ComponentStyle badgeStyle = new ComponentStyle(-865498472, ColorScheme2.badgeContent, false);
}
