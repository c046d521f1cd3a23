/*
 * Plain mutable holder for a text value and an enabled flag, with no logic.
 */
package app.ui;

public final class Draft {
    public String text;
    public boolean enabled;
}
