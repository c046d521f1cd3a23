/*
 * Builds one body text style at class load, wrapped in a TextStyleHolder: normal weight, 16sp
 * size, 24sp line height and 0.5em letter spacing.
 */
package app.ui2;

import app.util2.SizeUnits;
import font.FontWeight;
import material.TextStyleHolder;
import typography.TextStyle;

public abstract class TextDefaults {
    public static final TextStyleHolder bodyTextStyle;

    static {
        FontWeight weight = FontWeight.normal;
        long fontSize = SizeUnits.sp(16);
        long lineHeight = SizeUnits.sp(24);
        long letterSpacing = SizeUnits.em(0.5);
        TextStyle style = new TextStyle(0L, fontSize, weight, letterSpacing, null, 0, lineHeight, 0, 16645977);

        bodyTextStyle = new TextStyleHolder(style, 32255);
    }
}
