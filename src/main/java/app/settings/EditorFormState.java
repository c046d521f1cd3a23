package app.settings;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class EditorFormState {
    /**
     * Each instance creates its own value through mutableStateOf, starting as the empty string.
     */
    public final MutableState state = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());
}
