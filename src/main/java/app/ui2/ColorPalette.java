/*
 * Converts six packed long values into color values once at class load, through
 * ColorFactory.fromLong. ThemeDefaults passes the first three to one style call and the last three
 * to another.
 */
package app.ui2;

import graphics.ColorFactory;

public abstract class ColorPalette {
    public static final long colorLight = ColorFactory.fromLong(4291869951L);
    public static final long colorMid = ColorFactory.fromLong(4291609308L);
    public static final long colorDark = ColorFactory.fromLong(4293900488L);
    public static final long colorPale = ColorFactory.fromLong(4284895396L);
    public static final long colorDeep = ColorFactory.fromLong(4284636017L);
    public static final long colorWhite = ColorFactory.fromLong(4286403168L);
}
