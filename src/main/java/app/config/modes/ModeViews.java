package app.config.modes;

import app.chute.core.OutboundMode;

/**
 * Holds a mode's view values. name must be non-null because equals and hashCode call methods on
 * it.
 */
public final class ModeViews {
    public final int icon;
    public final int iconRes;
    public final int label;
    public final OutboundMode mode;
    public final String name;
    public final int segment;

    public ModeViews(OutboundMode mode, int i, int i2, int i3, int i4, String str) {
        this.mode = mode;
        this.segment = i;
        this.icon = i2;
        this.label = i3;
        this.iconRes = i4;
        this.name = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ModeViews)) {
                return false;
            }
            ModeViews modeViews = (ModeViews) obj;
            // mode is compared by reference with !=. The other five fields must all match as well.
            if (this.mode != modeViews.mode || this.segment != modeViews.segment || this.icon != modeViews.icon || this.label != modeViews.label || this.iconRes != modeViews.iconRes || !this.name.equals(modeViews.name)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Every field that equals compares is folded in, so equal instances always get the same
        // hash code.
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
