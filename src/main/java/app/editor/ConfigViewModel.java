package app.editor;

import androidx.lifecycle.ViewModel;

import app.config.StructuredConfigDraft;

import app.crypto.mac.EntryList;

import app.proxy.editor.EditorMode;

import state.ComposerUtils;
import state.StateValue;

/**
 * Editor state exposed as observable values, built by ConfigViewModelFactory from a config, a name
 * and a path.
 */
public final class ConfigViewModel extends ViewModel {
   public final StructuredConfigDraft config;
   public final StateValue tabState;
   public final StateValue nameState;
   public final StateValue pathState;
   public final StateValue loadingState;
   public final StateValue hasConfigState;
   public final EntryList lock;
   public final StateValue configState;
   public final StateValue errorState;

   public ConfigViewModel(StructuredConfigDraft config, String name, String path) {
      super();
      this.config = config;
      StructuredConfigDraft initial;
      // Without a config an empty draft is used, so configState never starts null. hasConfigState
      // records whether a real config was passed.
      if (config != null) {
         initial = config;
      } else {
         initial = new StructuredConfigDraft(null, null, null, null, -1, -1);
      }

      this.configState = ComposerUtils.mutableStateOf(initial);
      this.nameState = ComposerUtils.mutableStateOf(name);
      this.pathState = ComposerUtils.mutableStateOf(path);
      this.hasConfigState = ComposerUtils.mutableStateOf(config != null);
      this.tabState = ComposerUtils.mutableStateOf(EditorMode.Main);
      this.errorState = ComposerUtils.mutableStateOf(null);
      this.lock = new EntryList();
      this.loadingState = ComposerUtils.mutableStateOf(false);
   }
}
