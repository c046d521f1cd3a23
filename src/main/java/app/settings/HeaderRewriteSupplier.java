/*
 * Builds the starting Compose state for one field of a header rewrite rule, chosen by kind. Each
 * call makes a fresh mutableStateOf with structural equality, so setting an equal value later does
 * not count as a change. Missing rules or fields fall back to defaults, so every returned state
 * holds a non-null String or Boolean.
 */
package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteDirection;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteType;

import kotlin.jvm.functions.Function0;

public final class HeaderRewriteSupplier implements Function0<Object> {
  public final int kind;
  public final KLHeaderRewrite rewrite;

  public HeaderRewriteSupplier(int kind, KLHeaderRewrite rewrite) {
    this.kind = kind;
    this.rewrite = rewrite;
  }

  @Override
  public Object invoke() {
    // 0 type name, 1 response flag, 2 URL regex, 3 parameter, 4 value; any other kind reads the
    // pattern.
    switch (this.kind) {
      case 0:
        KLHeaderRewriteType type = rewrite == null ? null : rewrite.getType();
        // "header-add" is kept for a null rule, a null type and any type not listed below.
        String typeName = "header-add";
        if (type != null) {
          switch (type) {
            case Delete:
              typeName = "header-del";
              break;
            case Replace:
              typeName = "header-replace";
              break;
            case ReplaceRegex:
              typeName = "header-replace-regex";
              break;
            default:
              break;
          }
        }
        return SnapshotStateKt.mutableStateOf(typeName, SnapshotStateKt.structuralEqualityPolicy());
      case 1:
        // True only when the direction equals Response; a null rule or any other direction gives
        // false.
        return SnapshotStateKt.mutableStateOf((rewrite == null ? null : rewrite.getDirection()) == KLHeaderRewriteDirection.Response, SnapshotStateKt.structuralEqualityPolicy());
      case 2:
        String urlRegex = null;
        if (rewrite != null) {
          urlRegex = rewrite.getUrlRegex();
        }
        // Null text becomes the empty string here and in the later string cases, so the state
        // never holds null.
        if (urlRegex == null) {
          urlRegex = "";
        }
        return SnapshotStateKt.mutableStateOf(urlRegex, SnapshotStateKt.structuralEqualityPolicy());
      case 3:
        String parameter = null;
        if (rewrite != null) {
          parameter = rewrite.getParameter();
        }
        if (parameter == null) {
          parameter = "";
        }
        return SnapshotStateKt.mutableStateOf(parameter, SnapshotStateKt.structuralEqualityPolicy());
      case 4:
        String value = null;
        if (rewrite != null) {
          value = rewrite.getValue();
        }
        if (value == null) {
          value = "";
        }
        return SnapshotStateKt.mutableStateOf(value, SnapshotStateKt.structuralEqualityPolicy());
      default:
        String pattern = null;
        if (rewrite != null) {
          pattern = rewrite.getPattern();
        }
        if (pattern == null) {
          pattern = "";
        }
        return SnapshotStateKt.mutableStateOf(pattern, SnapshotStateKt.structuralEqualityPolicy());
    }
  }
}
