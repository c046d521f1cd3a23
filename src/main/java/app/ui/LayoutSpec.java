/*
 * Immutable holder of three integer measures and a content value, passed to the constructor as
 * width, trailing, bottom, then content.
 */
package app.ui;

public final class LayoutSpec {
    public final int bottom;
    public final LayoutContent content;
    public final int trailing;
    public final int width;

    public LayoutSpec(int width, int trailing, int bottom, LayoutContent content) {
        this.width = width;
        this.trailing = trailing;
        this.bottom = bottom;
        this.content = content;
    }
}
