/*
 * Holds a widget size in dp as a width and height pair with value equality.
 */
package app.config.modes;

public final class WidgetSize {
    public final int heightDp;
    public final int widthDp;

    public WidgetSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WidgetSize)) {
            return false;
        }
        WidgetSize other = (WidgetSize) obj;
        if (this.widthDp != other.widthDp || this.heightDp != other.heightDp) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Integer.hashCode returns its argument, so the hash is widthDp * 31 + heightDp. For
        // example, 2 by 1 gives 63 while 1 by 2 gives 33, which keeps swapped sizes apart.
        return Integer.hashCode(this.heightDp) + (Integer.hashCode(this.widthDp) * 31);
    }

    public final String toString() {
        return "WidgetSize(widthDp=" + this.widthDp + ", heightDp=" + this.heightDp + ")";
    }
}
