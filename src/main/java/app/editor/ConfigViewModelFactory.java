/*
 * Lets a ViewModelProvider build a ConfigViewModel with arguments. It captures a draft, a title
 * and a source string, and passes them in that order as the model's config, name and path.
 */
package app.editor;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.converter.StructuredConfigurationDraft;

public final class ConfigViewModelFactory implements ViewModelProvider.Factory {
   public final StructuredConfigurationDraft config;
   public final String title;
   public final String source;

   public ConfigViewModelFactory(StructuredConfigurationDraft config, String title, String source) {
      super();
      this.config = config;
      this.title = title;
      this.source = source;
   }

   @Override
   public ViewModel create(Class modelClass) {
      // isAssignableFrom accepts ConfigViewModel itself or any of its supertypes; any other
      // requested class throws IllegalArgumentException.
      if (modelClass.isAssignableFrom(ConfigViewModel.class)) {
         return new ConfigViewModel(this.config, this.title, this.source);
      } else {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }
}
