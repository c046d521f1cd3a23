/*
 * Creates the starting Compose state for one field of a script configuration, chosen by kind, each
 * time as a fresh mutableStateOf with structural equality. Text fields fall back to the empty
 * string when the script or the value is missing, and flags fall back to fixed defaults. Numeric
 * settings are turned into text, and a value equal to its default shows as empty, so only changed
 * values appear.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType;

import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;

public final class ScriptValueSupplier implements Function0<Object> {
    public final int kind;
    public final KLSJSScript script;

    public ScriptValueSupplier(KLSJSScript script, int kind) {
        this.kind = kind;
        this.script = script;
    }

    @Override
    public Object invoke() {
        Object mutableState;

        // Kinds 0 to 12 each read one field; any other kind, negative included, reads the
        // requires-body flag with default false.
        switch (kind) {
            case 0:
                String name = this.script != null ? this.script.getName() : null;
                // A null name becomes the empty string; cases 3, 7, 11 and 12 apply the same rule
                // to the argument, cron expression, script path and pattern.
                mutableState = SnapshotStateKt.mutableStateOf(name == null ? "" : name, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 1:
                // A missing script counts as 131072, the same value that maps to empty text.
                int maxSize = this.script != null ? this.script.getMaxSize() : 131072;
                // Example: 131072 gives the empty string, while 65536 gives "65536".
                mutableState = SnapshotStateKt.mutableStateOf(maxSize != 131072 ? String.valueOf(this.script != null ? maxSize : null) : "", SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 2:
                double scriptTimeout = this.script != null ? this.script.getTimeout() : 5.0;
                // A 5.0 timeout, including a missing script, gives empty text; any other value is
                // formatted as a Double, so 10 becomes "10.0" and 2.5 becomes "2.5".
                mutableState = SnapshotStateKt.mutableStateOf(scriptTimeout != 5.0
                        ? String.valueOf(this.script != null ? scriptTimeout : null)
                        : "", SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 3:
                String argument = this.script != null ? this.script.getArgument() : null;
                mutableState = SnapshotStateKt.mutableStateOf(argument == null ? "" : argument, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 4:
                mutableState = SnapshotStateKt.mutableStateOf(this.script != null ? this.script.getFullHeaderMode() : false, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 5:
                mutableState = SnapshotStateKt.mutableStateOf(this.script != null ? this.script.getDebugMode() : false, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 6:
                // Enabled defaults to true without a script, while the other flags default to
                // false.
                mutableState = SnapshotStateKt.mutableStateOf(this.script != null ? this.script.getEnabled() : true, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 7:
                String cronExpression = this.script != null ? this.script.getCronExpression() : null;
                mutableState = SnapshotStateKt.mutableStateOf(cronExpression == null ? "" : cronExpression, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 8:
                mutableState = SnapshotStateKt.mutableStateOf(this.script != null ? this.script.getWakeSystem() : false, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 9:
                String intervalText = null;

                if (this.script != null) {
                    double scriptUpdateInterval = this.script.getScriptUpdateInterval();
                    Double doubleValue;
                    // Only positive intervals are shown; zero, negative and NaN give empty text. A
                    // positive value is truncated toward zero, so 3600.9 becomes "3600".
                    if (scriptUpdateInterval > 0.0) {
                        doubleValue = scriptUpdateInterval;
                    } else {
                        doubleValue = null;
                    }

                    if (doubleValue != null) {
                        intervalText = Long.valueOf((long) doubleValue.doubleValue()).toString();
                    }
                }

                mutableState = SnapshotStateKt.mutableStateOf(intervalText == null ? "" : intervalText, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 10:
                KLSJSScriptType type = this.script != null ? this.script.getType() : null;
                String typeName = "http-request";

                if (type != null) {
                    typeName = type.typeString();
                }

                // Falls back to "http-request" both for a missing type and for a type whose
                // typeString returns null.
                mutableState = SnapshotStateKt.mutableStateOf(typeName == null ? "http-request" : typeName, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 11:
                String scriptPath = this.script != null ? this.script.getScriptPath() : null;
                mutableState = SnapshotStateKt.mutableStateOf(scriptPath == null ? "" : scriptPath, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            case 12:
                String pattern = this.script != null ? this.script.getPattern() : null;
                mutableState = SnapshotStateKt.mutableStateOf(pattern == null ? "" : pattern, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;

            default:
                mutableState = SnapshotStateKt.mutableStateOf(this.script != null ? this.script.getRequiresBody() : false, SnapshotStateKt.structuralEqualityPolicy());

                return mutableState;
        }
    }
}
