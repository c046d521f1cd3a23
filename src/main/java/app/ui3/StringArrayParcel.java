/*
 * Parcelable pair of an int code and a string array, written as field 1 and field 2 inside a
 * header from ErrorReportUi.
 */
package app.ui3;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableBase;

public final class StringArrayParcel extends ParcelableBase {

    public static final Parcelable.Creator<StringArrayParcel> CREATOR = new ParcelCreator(0);

    public final int code;

    public final String[] values;

    public StringArrayParcel(int code, String[] values) {
        this.code = code;
        this.values = values;
    }
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned header value goes to finishHeader after the array is written.
        int beginObjectHeader = ErrorReportUi.beginHeader(dest, 20293);
        ErrorReportUi.writeShortPair(dest, 1, 4);
        dest.writeInt(this.code);
        ErrorReportUi.writeStringArray(dest, 2, this.values);
        ErrorReportUi.finishHeader(dest, beginObjectHeader);
    }
}
