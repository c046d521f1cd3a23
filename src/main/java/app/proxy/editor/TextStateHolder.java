/*
 * Holds one Compose text state that starts empty and uses structural equality.
 */
package app.proxy.editor;

public final class TextStateHolder {
    public final androidx.compose.runtime.MutableState textState = androidx.compose.runtime.SnapshotStateKt.mutableStateOf("", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
}
