/*
 * Builds the initial Compose state for one field of a script editor, picking the field by kind and
 * reading its value from a script that may be null. Each call creates a new MutableState with
 * structural equality, so writing a value equal to the current one is not treated as a change.
 * Text fields start as strings and toggles as Booleans. With a null script each field falls back
 * to a default, and the numeric fields whose value equals their default start as an empty string.
 */
package app.proxy.editor;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType;

import kotlin.jvm.functions.Function0;

public final class ScriptFieldSupplier implements Function0 {
    /**
     * Field selector: 0 name, 1 timeout, 2 argument, 3 debug mode, 4 enabled, 5 cron expression, 6
     * wake system, 7 update interval, 8 type, 9 script path, 10 pattern, 11 requires body, and any
     * other value max size.
     */
    public final int kind;
    public final KLSJSScript script;

    public ScriptFieldSupplier(KLSJSScript script, int kind) {
        this.kind = kind;
        this.script = script;
    }

    @Override
    public final Object invoke() {
        KLSJSScript current = this.script;
        switch (this.kind) {
            case 0:
                // A missing script and a null name both give an empty string, so the text field
                // never starts from null.
                String name = current != null ? current.getName() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(name == null ? "" : name, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                // The default timeout is shown as an empty field
                double timeout = current != null ? current.getTimeout() : 5.0;
                // Example: a timeout of 5.0, or a null script, gives an empty string, while 10.0
                // gives "10.0" through Double's string form.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(timeout == 5.0 ? ""
                        : String.valueOf(current != null ? Double.valueOf(current.getTimeout()) : null), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                String argument = current != null ? current.getArgument() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(argument == null ? "" : argument, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                // Debug mode starts off when there is no script.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Boolean.valueOf(current != null ? current.getDebugMode() : false), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                // Enabled starts on when there is no script, unlike the other toggles, which start
                // off.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Boolean.valueOf(current != null ? current.getEnabled() : true), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 5:
                String cronExpression = current != null ? current.getCronExpression() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(cronExpression == null ? "" : cronExpression, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 6:
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Boolean.valueOf(current != null ? current.getWakeSystem() : false), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 7:
                String interval = null;
                if (current != null) {
                    // The long cast truncates toward zero: 3600.9 becomes "3600" and 0.5 becomes
                    // "0", while zero, negative values and a null script all give an empty string.
                    double updateInterval = current.getScriptUpdateInterval();
                    if (updateInterval > 0.0) {
                        interval = Long.valueOf((long) updateInterval).toString();
                    }
                }
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(interval != null ? interval : "", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 8:
                KLSJSScriptType type = current != null ? current.getType() : null;
                // A null script or a null type falls back to "http-request"; otherwise the type's
                // own typeString is used.
                String typeString = type != null ? type.typeString() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(typeString != null ? typeString : "http-request", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 9:
                String scriptPath = current != null ? current.getScriptPath() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(scriptPath == null ? "" : scriptPath, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 10:
                String pattern = current != null ? current.getPattern() : null;
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(pattern == null ? "" : pattern, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 11:
                // Requires body starts off when there is no script.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Boolean.valueOf(current != null ? current.getRequiresBody() : false), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            default:
                // The default maximum size is shown as an empty field
                int maxSize = current != null ? current.getMaxSize() : 131072;
                // Example: a max size of 65536 gives "65536", while 131072, or a null script,
                // gives an empty string.
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(maxSize != 131072
                        ? String.valueOf(current != null ? Integer.valueOf(current.getMaxSize()) : null) : "", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
