/*
 * Lookup table from a header rewrite type's ordinal to a case number: Delete 1, Replace 2,
 * ReplaceRegex 3, any other constant 0. A constant missing at run time raises NoSuchFieldError,
 * which is swallowed, and its slot stays 0.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteType;

public abstract class HeaderRewriteTypeMap {
  public static final int[] $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHeaderRewriteType;

  static {
    int[] map = new int[KLHeaderRewriteType.values().length];
    try {
      map[KLHeaderRewriteType.Delete.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      map[KLHeaderRewriteType.Replace.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      map[KLHeaderRewriteType.ReplaceRegex.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$com$CalreZa$KLNEKit$Configurations$Rules$KLHeaderRewriteType = map;
  }
}
