/*
 * Adapts three KLConfiguration helpers to a one-argument callback, each called with the stored
 * configuration. Kind 0 treats the argument as a String line. Kind 1 and all other kinds cast it
 * to g_2.
 */
package com.CalreZa.KLNEKit.Configurations;

import ki.g_2;

// Applies one of several configuration checks, chosen by kind.
public final class ConfigurationInvoker implements ci.c_2 {
   public final KLConfiguration configuration;
   public final int kind;

   public ConfigurationInvoker(final KLConfiguration configuration, final int kind) {
      this.kind = kind;
      this.configuration = configuration;
   }

   @Override
   public final Object invoke(final Object argument) {
      // The argument's runtime type must fit the kind or the cast fails. Kinds above 1 all reach
      // the loopback policy check.
      switch (this.kind) {
         case 0:
            return KLConfiguration.isResolverValueTokenLine(this.configuration, (String) argument);
         case 1:
            return KLConfiguration.urlEndpointSignature(this.configuration, (g_2) argument);
         default:
            return KLConfiguration.isLoopbackPolicyEntry(this.configuration, (g_2) argument);
      }
   }
}
