/*
 * Holds thirty shared ComponentStyle constants named tokenA to tokenAd. Each pairs a distinct
 * integer with a content value taken from TypeScale or ColorScheme2 and a false flag. Each is
 * built once when the class is initialized, and the same instance is then returned to every
 * reader. The class is abstract and has no instance members, so it serves only as a holder for
 * these constants.
 */
package app.ui5;

import composables.ComponentStyle;

/** Cached composable lambda singletons. */
public abstract class LinkConnector {

  public static final ComponentStyle tokenA = new ComponentStyle(-1797098229, TypeScale.tokenAContent, false);
  public static final ComponentStyle tokenB = new ComponentStyle(1961955017, TypeScale.tokenBContent, false);
  public static final ComponentStyle tokenC = new ComponentStyle(-1879895388, ColorScheme2.tokenCContent, false);
  public static final ComponentStyle tokenD = new ComponentStyle(-368765, ColorScheme2.tokenDContent, false);
  public static final ComponentStyle tokenE = new ComponentStyle(-807133054, TypeScale.tokenEContent, false);
  public static final ComponentStyle tokenF = new ComponentStyle(1229175771, ColorScheme2.tokenFContent, false);
  public static final ComponentStyle tokenG = new ComponentStyle(-726971142, ColorScheme2.tokenGContent, false);
  public static final ComponentStyle tokenH = new ComponentStyle(-158905597, TypeScale.tokenHContent, false);
  public static final ComponentStyle tokenI = new ComponentStyle(223767873, TypeScale.tokenIContent, false);

  /**
   * tokenJ to tokenP: J, K and N use ColorScheme2 contents, while L, M, O and P use TypeScale
   * ones.
   */
  public static final ComponentStyle tokenJ = new ComponentStyle(1877403228, ColorScheme2.tokenJContent, false);
  public static final ComponentStyle tokenK = new ComponentStyle(-78743685, ColorScheme2.tokenKContent, false);
  public static final ComponentStyle tokenL = new ComponentStyle(-834014715, TypeScale.tokenLContent, false);
  public static final ComponentStyle tokenM = new ComponentStyle(-1003633657, TypeScale.tokenMContent, false);
  public static final ComponentStyle tokenN = new ComponentStyle(243219852, ColorScheme2.tokenNContent, false);
  public static final ComponentStyle tokenO = new ComponentStyle(489321860, TypeScale.tokenOContent, false);
  public static final ComponentStyle tokenP = new ComponentStyle(871995330, TypeScale.tokenPContent, false);

  /**
   * tokenQ to tokenAd: S, T and W use TypeScale contents and the other eleven use ColorScheme2. A
   * new token needs an existing content field in one of those classes, since each entry reads one
   * when this class initializes.
   */
  public static final ComponentStyle tokenQ = new ComponentStyle(-1769336611, ColorScheme2.tokenQContent, false);
  public static final ComponentStyle tokenR = new ComponentStyle(569483772, ColorScheme2.tokenRContent, false);
  public static final ComponentStyle tokenS = new ComponentStyle(1137549317, TypeScale.tokenSContent, false);
  public static final ComponentStyle tokenT = new ComponentStyle(1520222787, TypeScale.tokenTContent, false);
  public static final ComponentStyle tokenU = new ComponentStyle(-1121109154, ColorScheme2.tokenUContent, false);
  public static final ComponentStyle tokenV = new ComponentStyle(1217711229, ColorScheme2.tokenVContent, false);
  public static final ComponentStyle tokenW = new ComponentStyle(143637651, TypeScale.tokenWContent, false);
  public static final ComponentStyle tokenX = new ComponentStyle(-238165094, ColorScheme2.tokenXContent, false);
  public static final ComponentStyle tokenY = new ComponentStyle(908188423, ColorScheme2.tokenYContent, false);
  public static final ComponentStyle tokenZ = new ComponentStyle(-579125438, ColorScheme2.tokenZContent, false);
  public static final ComponentStyle tokenAa = new ComponentStyle(1283187511, ColorScheme2.tokenAaContent, false);
  public static final ComponentStyle tokenAb = new ComponentStyle(-1279919039, ColorScheme2.tokenAbContent, false);
  public static final ComponentStyle tokenAc = new ComponentStyle(-1792642066, ColorScheme2.tokenAcContent, false);
  public static final ComponentStyle tokenAd = new ComponentStyle(1302581010, ColorScheme2.tokenAdContent, false);
}
