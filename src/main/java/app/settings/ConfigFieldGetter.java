package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.MockEditorDraft;
import kotlin.jvm.functions.Function0;

/**
 * Builds the starting state for one MockEditorDraft text field. edicao 0 is regex, 1 dataType, 2
 * body, 3 path, 4 statusCode, and anything else headers.
 */
public final class ConfigFieldGetter implements Function0<Object> {
    public final int edicao;
    public final MockEditorDraft source;

    /**
     * source may be null, in which case every field starts as an empty string.
     */
    public ConfigFieldGetter(MockEditorDraft mockEditorDraft, int i) {
        this.edicao = i;
        this.source = mockEditorDraft;
    }

    @Override
    public final Object invoke() {
        switch (this.edicao) {
            case 0:
                MockEditorDraft mockEditorDraft = this.source;
                String str = mockEditorDraft != null ? mockEditorDraft.getRegex() : null;
                // A null draft and a null field both become "", so the state never starts as null.
                if (str == null) {
                    str = "";
                }
                return SnapshotStateKt.mutableStateOf(str, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                MockEditorDraft mockEditorDraft2 = this.source;
                String str2 = mockEditorDraft2 != null ? mockEditorDraft2.getDataType() : null;
                if (str2 == null) {
                    str2 = "";
                }
                return SnapshotStateKt.mutableStateOf(str2, SnapshotStateKt.structuralEqualityPolicy());
            case 2:
                MockEditorDraft mockEditorDraft3 = this.source;
                String str3 = mockEditorDraft3 != null ? mockEditorDraft3.getBody() : null;
                if (str3 == null) {
                    str3 = "";
                }
                return SnapshotStateKt.mutableStateOf(str3, SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                MockEditorDraft mockEditorDraft4 = this.source;
                String str4 = mockEditorDraft4 != null ? mockEditorDraft4.getPath() : null;
                if (str4 == null) {
                    str4 = "";
                }
                return SnapshotStateKt.mutableStateOf(str4, SnapshotStateKt.structuralEqualityPolicy());
            case 4:
                MockEditorDraft mockEditorDraft5 = this.source;
                String str5 = mockEditorDraft5 != null ? mockEditorDraft5.getStatusCode() : null;
                if (str5 == null) {
                    str5 = "";
                }
                return SnapshotStateKt.mutableStateOf(str5, SnapshotStateKt.structuralEqualityPolicy());
            // Any edicao outside 0 to 4 reads headers.
            default:
                MockEditorDraft mockEditorDraft6 = this.source;
                String str6 = mockEditorDraft6 != null ? mockEditorDraft6.getHeaders() : null;
                if (str6 == null) {
                    str6 = "";
                }
                return SnapshotStateKt.mutableStateOf(str6, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
