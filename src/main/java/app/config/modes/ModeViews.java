/*
 * Holds the display data for one OutboundMode entry as an immutable value: a mode, four integers
 * (segment, icon, label, iconRes) and a name. equals and hashCode use the same six fields, so
 * equal objects hash alike and instances work as map keys or set members.
 */
package app.config.modes;

import app.chute.core.OutboundMode;

public final class ModeViews {
    public final int icon;
    public final int iconRes;
    public final int label;
    public final OutboundMode mode;
    public final String name;
    public final int segment;

    public ModeViews(OutboundMode mode, int segment, int icon, int label, int iconRes, String name) {
        this.mode = mode;
        this.segment = segment;
        this.icon = icon;
        this.label = label;
        this.iconRes = iconRes;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ModeViews)) {
                return false;
            }
            ModeViews other = (ModeViews) obj;
            if (this.mode != other.mode || this.segment != other.segment || this.icon != other.icon || this.label != other.label || this.iconRes != other.iconRes || !this.name.equals(other.name)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the five leading fields together with factor 31 and then adds name's hash. For
        // example, with a mode hash of 1 and all ints 0, the bracketed part is 31^5 = 28629151
        // before name is added. Overflow wraps silently, as Java int arithmetic does.
        return this.name.hashCode() + ((((this.mode.hashCode() * 31 + this.segment) * 31 + this.icon) * 31 + this.label) * 31 + this.iconRes) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ModeViews(mode=");
        sb.append(this.mode);
        sb.append(", segment=");
        sb.append(this.segment);
        sb.append(", icon=");
        sb.append(this.icon);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", iconRes=");
        sb.append(this.iconRes);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(")");
        return sb.toString();
    }
}
