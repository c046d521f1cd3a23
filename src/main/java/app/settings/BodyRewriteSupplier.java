/*
 * Supplies one field of a body rewrite rule as text, chosen by kind, and wraps the string with
 * u0.b_2.u before returning it. A null rule or a null field gives a fallback: the empty string for
 * most fields, "response" for the type and the text "null" for a missing JSON value. As a result
 * the wrapper never receives null.
 */
package app.settings;

import app.editor.BodyTypeList;
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class BodyRewriteSupplier implements Function0 {
  /**
   * 0 URL regex, 1 rule type, 2 pattern, 3 replacement, 4 JSON path, 5 JSON value; any other value
   * selects the jq program.
   */
  public final int kind;
  public final KLBodyRewrite rewrite;

  public BodyRewriteSupplier(int kind, KLBodyRewrite rewrite) {
    this.kind = kind;
    this.rewrite = rewrite;
  }

  @Override
  public Object invoke() {
    switch (kind) {
      case 0:
        String urlRegex = rewrite == null ? null : rewrite.getUrlRegex();
        if (urlRegex == null) {
          urlRegex = "";
        }
        return u0.b_2.u(urlRegex);
      case 1:
        String ruleName;
        KLBodyRewriteType type = rewrite == null ? null : rewrite.getType();
        if (type != null) {
          List bodyTypes = BodyTypeList.items;
          // The two jq types get fixed names here; every other type uses its own rule name, and a
          // null name falls back to "response".
          switch (type) {
            case JQ_RESPONSE:
              ruleName = "http-response-jq";
              break;
            case JQ_REQUEST:
              ruleName = "http-request-jq";
              break;
            default:
              ruleName = type.getRuleName();
              break;
          }
          if (ruleName == null) {
            ruleName = "response";
          }
        } else {
          ruleName = "response";
        }
        return u0.b_2.u(ruleName);
      case 2:
        String pattern = null;
        if (rewrite != null) {
          pattern = rewrite.getPattern();
        }
        if (pattern == null) {
          pattern = "";
        }
        return u0.b_2.u(pattern);
      case 3:
        String replacement = null;
        if (rewrite != null) {
          replacement = rewrite.getReplacement();
        }
        if (replacement == null) {
          replacement = "";
        }
        return u0.b_2.u(replacement);
      case 4:
        String jsonPath = null;
        if (rewrite != null) {
          jsonPath = rewrite.getJsonPath();
        }
        if (jsonPath == null) {
          jsonPath = "";
        }
        return u0.b_2.u(jsonPath);
      case 5:
        Object jsonValue = null;
        if (rewrite != null) {
          jsonValue = rewrite.getJsonValue();
        }
        String jsonText;
        // A missing value becomes the four-letter text null, not the empty string; booleans and
        // numbers use toString, so true stays "true" and an Integer 3 becomes "3".
        if (jsonValue == null) {
          jsonText = "null";
        } else if (jsonValue instanceof Boolean) {
          jsonText = jsonValue.toString();
        } else if (jsonValue instanceof Number) {
          jsonText = jsonValue.toString();
        } else if (jsonValue instanceof String) {
          // Strings are used exactly as stored, with no quotes added.
          jsonText = (String) jsonValue;
        } else {
          jsonText = jsonValue.toString();
        }
        return u0.b_2.u(jsonText);
      default:
        String jqProgram = null;
        if (rewrite != null) {
          jqProgram = rewrite.getJqProgram();
        }
        if (jqProgram == null) {
          jqProgram = "";
        }
        return u0.b_2.u(jqProgram);
    }
  }
}
