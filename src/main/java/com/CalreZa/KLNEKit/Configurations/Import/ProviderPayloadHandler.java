package com.CalreZa.KLNEKit.Configurations.Import;

// Passes a reason to the payload converter as a warning or a note, chosen by kind.
public final class ProviderPayloadHandler implements ci.c_2 {
   public final ci.c_2 converter;
   public final String name;
   public final int kind;

   public ProviderPayloadHandler(final String name, final int kind, final ci.c_2 converter) {
      this.kind = kind;
      this.converter = converter;
      this.name = name;
   }

   @Override
   public final Object invoke(final Object line) {
      // Kind 0 adds a warning and any other kind adds a note. The converter must be a
      // PayloadMapper or the cast throws.
      switch (this.kind) {
         case 0:
            return KLProviderPayloadConverter.addWarning((PayloadMapper) this.converter, this.name, (String) line);
         default:
            return KLProviderPayloadConverter.addNote((PayloadMapper) this.converter, this.name, (String) line);
      }
   }
}
