package app.settings;

import app.editor.MockEditorDraft;
import app.functions.Thunk;
import app.runtime.ComposeUtils;

/**
 * Builds the starting state for one MockEditorDraft text field. edicao 0 is regex, 1 dataType, 2
 * body, 3 path, 4 statusCode, and anything else headers.
 */
public final class ConfigFieldGetter implements Thunk {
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
                String str = mockEditorDraft != null ? mockEditorDraft.regex : null;
                // A null draft and a null field both become "", so the state never starts as null.
                if (str == null) {
                    str = "";
                }
                return ComposeUtils.stateOf(str);
            case 1:
                MockEditorDraft mockEditorDraft2 = this.source;
                String str2 = mockEditorDraft2 != null ? mockEditorDraft2.dataType : null;
                if (str2 == null) {
                    str2 = "";
                }
                return ComposeUtils.stateOf(str2);
            case 2:
                MockEditorDraft mockEditorDraft3 = this.source;
                String str3 = mockEditorDraft3 != null ? mockEditorDraft3.body : null;
                if (str3 == null) {
                    str3 = "";
                }
                return ComposeUtils.stateOf(str3);
            case 3:
                MockEditorDraft mockEditorDraft4 = this.source;
                String str4 = mockEditorDraft4 != null ? mockEditorDraft4.path : null;
                if (str4 == null) {
                    str4 = "";
                }
                return ComposeUtils.stateOf(str4);
            case 4:
                MockEditorDraft mockEditorDraft5 = this.source;
                String str5 = mockEditorDraft5 != null ? mockEditorDraft5.statusCode : null;
                if (str5 == null) {
                    str5 = "";
                }
                return ComposeUtils.stateOf(str5);
            // Any edicao outside 0 to 4 reads headers.
            default:
                MockEditorDraft mockEditorDraft6 = this.source;
                String str6 = mockEditorDraft6 != null ? mockEditorDraft6.headers : null;
                if (str6 == null) {
                    str6 = "";
                }
                return ComposeUtils.stateOf(str6);
        }
    }
}
