/*
 * Top-level string constants naming two readonly configuration sections, managed-config and
 * include.
 */
package com.CalreZa.KLNEKit.Configurations;

public final class KLConfigurationSectionsKt {
   public static final String KLConfigurationSectionReadonlyManagedConfig = "managed-config";
   public static final String KLConfigurationSectionReadonlyInclude = "include";
}
