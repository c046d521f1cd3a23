/*
 * Holds seven shared content lambdas created once, when the class is first initialized. Each is
 * built from a fixed integer key, a scheme object and false.
 */
package app.settings;

import lambdas.ContentLambda;

public abstract class ThemeTokens {
    public static final ContentLambda token1;
    public static final ContentLambda token2;
    public static final ContentLambda token3;
    public static final ContentLambda token4;
    public static final ContentLambda token5;
    public static final ContentLambda token6;
    public static final ContentLambda token7;

    static {
        // Six tokens take ColorScheme instances, read in order from first to sixth. Reading them
        // here forces ColorScheme to initialize before ThemeTokens finishes.
        ColorScheme colorScheme = ColorScheme.first;
        token1 = new ContentLambda(1783400117, colorScheme, false);
        ColorScheme colorScheme2 = ColorScheme.second;
        token2 = new ContentLambda(-350272980, colorScheme2, false);
        ColorScheme colorScheme3 = ColorScheme.third;
        token3 = new ContentLambda(1898800187, colorScheme3, false);
        ColorScheme colorScheme4 = ColorScheme.fourth;
        token4 = new ContentLambda(783694454, colorScheme4, false);
        ColorScheme colorScheme5 = ColorScheme.fifth;
        token5 = new ContentLambda(1391706748, colorScheme5, false);
        ColorScheme colorScheme6 = ColorScheme.sixth;
        token6 = new ContentLambda(1878780474, colorScheme6, false);
        ThemeSpec themeSpec = ThemeSpec.DEFAULT;
        // token7 differs from the others by taking ThemeSpec.DEFAULT instead of a color scheme.
        token7 = new ContentLambda(650465557, themeSpec, false);
    }
}
