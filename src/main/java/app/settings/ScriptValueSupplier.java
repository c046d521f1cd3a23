package app.settings;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the starting value of one script field, chosen by kind. Numeric fields are given as
 * text, and a value equal to its default shows as an empty field.
 */
public final class ScriptValueSupplier implements Function0 {
    public final int kind;
    public final KLSJSScript script;

    public ScriptValueSupplier(KLSJSScript script, int kind) {
        this.kind = kind;
        this.script = script;
    }

    @Override
    public Object invoke() {
        Object mutableState;

        switch (kind) {
            case 0:
                String name = this.script != null ? this.script.getName() : null;
                mutableState = u0.b_2.u(name == null ? "" : name);

                return mutableState;

            case 1:
                // 131072 counts as the default max size and shows as empty. Any other value shows
                // as its decimal text, so 65536 gives "65536".
                int maxSize = this.script != null ? this.script.getMaxSize() : 131072;
                mutableState = u0.b_2.u(maxSize != 131072 ? String.valueOf(this.script != null ? maxSize : null) : "");

                return mutableState;

            case 2:
                // A timeout of exactly 5.0 shows as empty. Other values use Double text, so 10
                // shows as "10.0".
                double scriptTimeout = this.script != null ? this.script.getTimeout() : 5.0;
                mutableState = u0.b_2.u(scriptTimeout != 5.0
                        ? String.valueOf(this.script != null ? scriptTimeout : null)
                        : "");

                return mutableState;

            case 3:
                String argument = this.script != null ? this.script.getArgument() : null;
                mutableState = u0.b_2.u(argument == null ? "" : argument);

                return mutableState;

            case 4:
                mutableState = u0.b_2.u(this.script != null ? this.script.getFullHeaderMode() : false);

                return mutableState;

            case 5:
                mutableState = u0.b_2.u(this.script != null ? this.script.getDebugMode() : false);

                return mutableState;

            case 6:
                // Enabled defaults to true when there is no script, while the other flags here
                // default to false.
                mutableState = u0.b_2.u(this.script != null ? (boolean) this.script.getEnabled() : true);

                return mutableState;

            case 7:
                String cronExpression = this.script != null ? this.script.getCronExpression() : null;
                mutableState = u0.b_2.u(cronExpression == null ? "" : cronExpression);

                return mutableState;

            case 8:
                mutableState = u0.b_2.u(this.script != null ? this.script.getWakeSystem() : false);

                return mutableState;

            case 9:
                String intervalText = null;

                if (this.script != null) {
                    double scriptUpdateInterval = this.script.getScriptUpdateInterval();
                    Double doubleValue;
                    // Only a positive interval is shown, truncated toward zero, so 90.7 shows as
                    // "90". Zero or a negative value shows as empty.
                    if (scriptUpdateInterval > 0.0) {
                        doubleValue = scriptUpdateInterval;
                    } else {
                        doubleValue = null;
                    }

                    if (doubleValue != null) {
                        intervalText = Long.valueOf((long) doubleValue.doubleValue()).toString();
                    }
                }

                mutableState = u0.b_2.u(intervalText == null ? "" : intervalText);

                return mutableState;

            case 10:
                KLSJSScriptType type = this.script != null ? this.script.getType() : null;
                String typeName = "http-request";

                if (type != null) {
                    typeName = type.typeString();
                }

                // Falls back to http-request both when there is no type and when typeString
                // returns null.
                mutableState = u0.b_2.u(typeName == null ? "http-request" : typeName);

                return mutableState;

            case 11:
                String scriptPath = this.script != null ? this.script.getScriptPath() : null;
                mutableState = u0.b_2.u(scriptPath == null ? "" : scriptPath);

                return mutableState;

            case 12:
                String pattern = this.script != null ? this.script.getPattern() : null;
                mutableState = u0.b_2.u(pattern == null ? "" : pattern);

                return mutableState;

            default:
                // Every kind above 12 reads requiresBody.
                mutableState = u0.b_2.u(this.script != null ? (boolean) this.script.getRequiresBody() : false);

                return mutableState;
        }
    }
}
