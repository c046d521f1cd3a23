/*
 * Enumerates four border drawing styles, from none to a wavy line.
 */
package graphics.border;

public enum BorderStyle {
    NONE,
    LINE,
    DOUBLE_LINE,
    WAVY_LINE,
}
