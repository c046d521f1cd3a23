/*
 * Mutable holder pairing a text value with a selection flag.
 */
package app.ui5;

public final class PendingFile {
    public String text;
    public boolean selected;
}
