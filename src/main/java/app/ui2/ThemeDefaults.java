/*
 * Builds two AppColors palettes at class load and offers ThemedSurface, which shows the caller's
 * content through SurfaceHost with TextDefaults.bodyTextStyle. The dark palette is used when
 * VpnState.isDarkTheme is true and the light one otherwise. ThemedSurface opens a restart group,
 * skips its body when the flags allow, closes the group and registers a block that reruns it.
 */
package app.ui2;

import app.animation.DispatchingFunction2;
import app.util2.VpnState;
import composition.ContentLambda;
import graphics.ColorDefaults;
import graphics.ColorFactory;
import material.AppColors;
import material.LocalColors;
import material.SurfaceHost;
import runtime.Composer;
import runtime.ScopeUpdateRecord;

public abstract class ThemeDefaults {
    public static final AppColors defaultStyleLight;
    public static final AppColors defaultStyleDark;

    static {
        long colorLight = ColorPalette.colorLight;
        long colorMid = ColorPalette.colorMid;
        long colorDark = ColorPalette.colorDark;
        LocalColors.createStyle(colorLight, colorMid, colorDark, 0L, 0L, -546);
        LocalColors.createStyleWithSurface(ColorPalette.colorPale, ColorPalette.colorDeep, ColorPalette.colorWhite, ColorFactory.fromFloats(0.93333334f, 0.93333334f, 0.9647059f, 1.0f, colorspace.ColorSpaces.defaultSpace), 0L, -8738);
        AppColors defaultStyle2 = LocalColors.createStyleWithSurface(ColorFactory.fromLong(4279399896L), 0L, 0L, ColorFactory.fromLong(4293914614L), ColorDefaults.surfaceColor, -40962);
        defaultStyleLight = defaultStyle2;
        defaultStyleDark = LocalColors.createStyle(ColorFactory.fromLong(4283480063L), 0L, 0L, ColorFactory.fromLong(4279374615L), ColorFactory.fromLong(4280164132L), -40962);
    }

    public static final void ThemedSurface(final ContentLambda contentLambda, Composer composer, final int i5) {
        composer.startRestartGroup(2065976925);
        // Skips only when the low two flag bits equal 2 and the composer is skipping. Flags 6 give
        // 6 & 3 = 2, so they can skip; flags 3 give 3 and always draw.
        if ((i5 & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            SurfaceHost.show(VpnState.isDarkTheme(composer) ? defaultStyleDark : defaultStyleLight, null, TextDefaults.bodyTextStyle, contentLambda, composer, 3456);
        }
        ScopeUpdateRecord scopeUpdateRecordT = composer.endRestartGroup();
        // A non-null record gets a DispatchingFunction2 that carries the original flags and
        // content, so a restart re-enters with the same arguments.
        if (scopeUpdateRecordT != null) {
            scopeUpdateRecordT.block = new DispatchingFunction2(i5, contentLambda, 1);
        }
    }
}
