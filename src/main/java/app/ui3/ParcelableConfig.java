/*
 * Holds a fixed set of settings that Android can pass in a Parcel. writeToParcel lays out its
 * eight values inside a header that ErrorReportUi begins and finishes, and tags each value with a
 * field id from 1 to 8.
 */
package app.ui3;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;

public final class ParcelableConfig extends ParcelableBase {

    /**
     * Android rebuilds Parcelable objects through this static CREATOR; the shared ParcelCreator is
     * given 2 here, while StringArrayParcel passes 0.
     */
    public static final Parcelable.Creator<ParcelableConfig> CREATOR = new ParcelCreator(2);

    public final int priority;

    public final int timeoutMs;

    public final int maxSize;

    public final int backoffMs;

    public final int bufferSize;

    public final int limit;

    public final boolean enabled;

    public final String label;

    /**
     * The parameter order differs from the parcel field order, so callers must match arguments by
     * position: label comes first here but is written as field 8.
     */
    public ParcelableConfig(
            String label,
            int priority,
            int timeoutMs,
            int maxSize,
            int backoffMs,
            boolean enabled,
            int bufferSize,
            int limit) {
        this.priority = priority;
        this.timeoutMs = timeoutMs;
        this.maxSize = maxSize;
        this.backoffMs = backoffMs;
        this.bufferSize = bufferSize;
        this.limit = limit;
        this.enabled = enabled;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value returned here must go to finishHeader after the last field, so that the whole
        // body lies between the two calls.
        int beginObjectHeader = ErrorReportUi.beginHeader(dest, 20293);
        // Each int field is preceded by its id and a size of 4; the ids run 1 to 8 in this order,
        // and renumbering one changes the written layout.
        ErrorReportUi.writeShortPair(dest, 1, 4);
        dest.writeInt(this.priority);
        ErrorReportUi.writeShortPair(dest, 2, 4);
        dest.writeInt(this.timeoutMs);
        ErrorReportUi.writeShortPair(dest, 3, 4);
        dest.writeInt(this.maxSize);
        ErrorReportUi.writeShortPair(dest, 4, 4);
        dest.writeInt(this.backoffMs);
        ErrorReportUi.writeShortPair(dest, 5, 4);
        dest.writeInt(this.bufferSize);
        ErrorReportUi.writeShortPair(dest, 6, 4);
        dest.writeInt(this.limit);
        ErrorReportUi.writeShortPair(dest, 7, 4);
        // The boolean is stored as an int: 1 for true and 0 for false.
        dest.writeInt(this.enabled ? 1 : 0);
        ErrorReportUi.writeString(dest, 8, this.label);
        ErrorReportUi.finishHeader(dest, beginObjectHeader);
    }
}
