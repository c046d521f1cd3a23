/*
 * Wraps a call to SettingsSheet with captured settings, an expanded flag, a dismiss action and an
 * elevation, so it can be passed where a composable two-argument function is expected.
 */
package app.ui5;

import app.license.LicenseState2;
import functions.Function2;
import functions.Thunk;
import lang.Unit;
import runtime.ComposeUtils;
import runtime.Composer;

public final class ScaffoldContent implements Function2 {
  public final int kind;
  public final LicenseState2 settings;
  public final boolean expanded;
  public final Thunk onDismiss;
  public final float elevation;

  @Override
  public final Object invoke(Object $composer, Object $changed) {
    switch (this.kind) {
      case 0: {
        Composer $composer2 = (Composer)$composer;
        // The changed flags passed down come from a fixed value, not from $changed, so the
        // caller's flags never reach SettingsSheet.
        int $dirty = ComposeUtils.updateChangedFlags(3073);
        SettingsSheetKt.SettingsSheet(this.settings, this.expanded, this.onDismiss, this.elevation, $composer2, $dirty);
        return Unit.INSTANCE;
      }
      // This branch repeats the kind-0 call exactly, so kind does not affect the output.
      default: {
        Composer $composer3 = (Composer)$composer;
        int $dirty = ComposeUtils.updateChangedFlags(3073);
        SettingsSheetKt.SettingsSheet(this.settings, this.expanded, this.onDismiss, this.elevation, $composer3, $dirty);
      }
    }
    return Unit.INSTANCE;
  }

  public ScaffoldContent(LicenseState2 $settings, boolean $expanded, Thunk $onDismiss, float $elevation, int flags, int n) {
    this.kind = n;
    this.settings = $settings;
    this.expanded = $expanded;
    this.onDismiss = $onDismiss;
    this.elevation = $elevation;
  }
}
