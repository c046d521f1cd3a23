/*
 * Supplies the initial Compose snapshot state for one text field of a mock editor draft, choosing
 * the draft getter by fieldIndex and wrapping the result in a MutableState. A missing draft or a
 * null getter result yields an empty string, so a fresh editor starts with blank fields.
 */
package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.MockEditorDraft;
import kotlin.jvm.functions.Function0;

/**
 * Builds the starting state for one MockEditorDraft text field. fieldIndex 0 is regex, 1 dataType, 2
 * body, 3 path, 4 statusCode, and anything else headers.
 */
public final class ConfigFieldGetter implements Function0<Object> {
    /**
     * Fixed at construction, so one instance always produces state for the same field.
     */
    public final int fieldIndex;
    /**
     * May be null, and every case then starts from "".
     */
    public final MockEditorDraft source;

    public ConfigFieldGetter(MockEditorDraft source, int fieldIndex) {
        this.fieldIndex = fieldIndex;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.fieldIndex) {
            case 0:
                String regex = this.source != null ? this.source.getRegex() : null;
                if (regex == null) {
                    regex = "";
                }
                // With structuralEqualityPolicy, a write counts as a change only when the new
                // string is not equal to the current one, so writing the same text again triggers
                // no recomposition.
                return SnapshotStateKt.mutableStateOf(regex, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                String dataType = this.source != null ? this.source.getDataType() : null;
                if (dataType == null) {
                    dataType = "";
                }
                return SnapshotStateKt.mutableStateOf(dataType, SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                String body = this.source != null ? this.source.getBody() : null;
                if (body == null) {
                    body = "";
                }
                return SnapshotStateKt.mutableStateOf(body, SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                String path = this.source != null ? this.source.getPath() : null;
                if (path == null) {
                    path = "";
                }
                return SnapshotStateKt.mutableStateOf(path, SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                String statusCode = this.source != null ? this.source.getStatusCode() : null;
                if (statusCode == null) {
                    statusCode = "";
                }
                return SnapshotStateKt.mutableStateOf(statusCode, SnapshotStateKt.structuralEqualityPolicy());
            // Any fieldIndex outside 0 to 4 reads headers.
            default:
                // Example: fieldIndex 7 with a draft whose headers are null gives a state holding
                // "".
                String headers = this.source != null ? this.source.getHeaders() : null;
                if (headers == null) {
                    headers = "";
                }
                return SnapshotStateKt.mutableStateOf(headers, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
