/*
 * Keeps the configuration editor's state as Compose snapshot values, so composables that read them
 * recompose when they change. The constructor seeds every state from its three arguments or from a
 * fixed default. Each MutableState uses structural equality, so assigning a value equal to the
 * current one does not count as a change.
 */
package app.editor;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import androidx.lifecycle.ViewModel;

import app.converter.StructuredConfigurationDraft;

import app.proxy.editor.EditorMode;

/**
 * Editor state exposed as observable values, built by ConfigViewModelFactory from a config, a name
 * and the first message.
 */
public final class ConfigViewModel extends ViewModel {
   /**
    * The draft exactly as it was passed in, possibly null; configState starts from this same
    * object when it is non-null.
    */
   public final StructuredConfigurationDraft config;
   public final MutableState<EditorMode> tabState;
   public final MutableState<String> nameState;
   public final MutableState<String> pathState;
   public final MutableState<Boolean> loadingState;
   public final MutableState<Boolean> hasConfigState;
   public final SnapshotStateList<EditorDestination> lock;
   public final MutableState<StructuredConfigurationDraft> configState;
   public final MutableState<String> errorState;
   public final MutableState<Integer> entryIndexState;
   public final MutableState<Boolean> formDirtyState;
   public final MutableState<Boolean> modifiedState;

   public ConfigViewModel(StructuredConfigurationDraft config, String name, String path) {
      super();
      this.config = config;
      StructuredConfigurationDraft initial;
      if (config != null) {
         initial = config;
      } else {
         initial = new StructuredConfigurationDraft();
      }

      this.configState = SnapshotStateKt.mutableStateOf(initial, SnapshotStateKt.structuralEqualityPolicy());
      this.nameState = SnapshotStateKt.mutableStateOf(name, SnapshotStateKt.structuralEqualityPolicy());
      this.pathState = SnapshotStateKt.mutableStateOf(path, SnapshotStateKt.structuralEqualityPolicy());
      this.hasConfigState = SnapshotStateKt.mutableStateOf(config != null, SnapshotStateKt.structuralEqualityPolicy());
      this.tabState = SnapshotStateKt.mutableStateOf(EditorMode.Main, SnapshotStateKt.structuralEqualityPolicy());
      // The editor's message starts as the configuration's own check result.
      this.errorState = SnapshotStateKt.mutableStateOf(path, SnapshotStateKt.structuralEqualityPolicy());
      // Starts empty; as a SnapshotStateList, its additions and removals are observed like the
      // other states.
      this.lock = new SnapshotStateList<>();
      this.loadingState = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
      // Starts null, so readers must handle the absent case before using it as an index.
      this.entryIndexState = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
      this.formDirtyState = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
      this.modifiedState = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
   }
}
