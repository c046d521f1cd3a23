/*
 * Bundles several unrelated callbacks into one class whose instances differ only by the int kind.
 * get() switches on kind to read a measurement flag value, and toString() also depends on kind.
 * onResultReceived logs profile-install results, and evaluate implements script multiplication
 * through mergeObjects. selectModule compares module versions, and fromStyleResource validates
 * calendar item style attributes. The static instance field is filled in lazily by ModuleRegistrar
 * under a lock on this class.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.Log;

import app.diagnostics2.FlagSupplier;
import app.diagnostics2.Flags;
import app.ui3.ScreenInitializer;
import checks.Arguments;
import modules.Callback;
import modules.ModuleVersions;
import modules.SelectionResult;
import script.Request;
import script.ScriptContext;

import com.google.android.gms.internal.measurement.g3_2;
import com.google.android.gms.internal.measurement.i3_2;
import com.google.android.gms.internal.measurement.m3_2;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.gms.internal.measurement.p3_2;
import com.google.android.gms.internal.measurement.s4_2;
import com.google.android.gms.internal.measurement.t3_2;
import com.google.android.gms.internal.measurement.u3_2;
import com.google.android.gms.internal.measurement.u4_2;
import com.google.android.gms.internal.measurement.v3_2;

import errors.StringException;

import literals.NumberValues;
import profiles.DiagnosticsCallback;
import refs.Referent;
import res.Styleables;
import shape.AbsoluteSize;
import shape.ShapeModel;
import syntax.TokenProvider;
import values.ObjectValue;
import values.SettingGroup;
import values.ToggleCallback;

import registry.Named;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FeatureFlag implements Callback, Named, TokenProvider, DiagnosticsCallback, FlagSupplier {
    /**
     * Written only inside the synchronized block in ModuleRegistrar, which creates it with kind 0
     * the first time it is still null.
     */
    public static FeatureFlag instance;
    /**
     * Kinds 16 to 29 come from the constants below, 11 from the Referent constructor, 5 from
     * fromStyleResource and 0 from ModuleRegistrar.
     */
    public final int kind;
    public static final FeatureFlag booleanFlag = new FeatureFlag(16);
    public static final FeatureFlag uninstalledAdIdCacheTime = new FeatureFlag(17);
    public static final FeatureFlag stringFlag = new FeatureFlag(18);
    public static final FeatureFlag maxStoredEventsPerApp = new FeatureFlag(19);
    public static final FeatureFlag sgtmUploadRetryInterval = new FeatureFlag(20);
    public static final FeatureFlag sgtmBatchRetryMaxCount = new FeatureFlag(21);
    public static final FeatureFlag sgtmUploadMinDelay = new FeatureFlag(22);
    public static final FeatureFlag uploadInterval = new FeatureFlag(23);
    public static final FeatureFlag staleDataDeletionInterval = new FeatureFlag(24);
    public static final FeatureFlag uploadRetryCount = new FeatureFlag(25);
    public static final FeatureFlag serviceClientIdleDisconnectMillis = new FeatureFlag(26);
    public static final FeatureFlag testLongFlag = new FeatureFlag(27);
    public static final FeatureFlag maxItemScopedCustomParameters = new FeatureFlag(28);
    public static final FeatureFlag maxBundles = new FeatureFlag(29);

    /**
     * The weak reference is created and not stored, so the instance keeps no link to the referent;
     * kind is always 11 here.
     */
    public FeatureFlag(Referent referent) {
        this.kind = 11;
        new WeakReference(referent);
    }

    // Returns the current value of the measurement flag selected by kind.
    @Override
    public Object get() {
        // Any kind without its own case, not only 29, falls to default; a kind of 0, 5 or 11 also
        // returns the max_bundles value.
        switch (this.kind) {
            case 16: {
                n3_2 provider = (n3_2) m3_2.b.a.a;
                // Case 16 returns a boxed Boolean read from p3_2.a. The cast on the line above it
                // throws ClassCastException if the held object is not an n3_2.
                return ((Boolean) p3_2.a.get()).booleanValue();
            }
            case 17: {
                List entries = Flags.entries;
                g3_2.b.get();
                // Most cases pass a number, the flag's key string and a long literal to f, then
                // unbox the Long from get(). This case returns it boxed as a Long.
                return ((Long) i3_2.a.f(1, "measurement.app_uninstalled_additional_ad_id_cache_time", 3600000L).get()).longValue();
            }
            case 18: {
                List entries = Flags.entries;
                u3_2 provider = (u3_2) t3_2.b.a.a;
                return (String) v3_2.c.get();
            }
            case 19: {
                List entries = Flags.entries;
                g3_2.b.get();
                // intValue() narrows the stored long, so this case hands back an Integer rather
                // than a Long. Cases 21, 25 and 28 and the default do the same, and callers must
                // cast accordingly.
                return ((Long) i3_2.a.f(20, "measurement.store.max_stored_events_per_app", 100000L).get()).intValue();
            }
            case 20: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(51, "measurement.sgtm.upload.retry_interval", 600000L).get()).longValue();
            }
            case 21: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(42, "measurement.sgtm.batch.retry_max_count", 10L).get()).intValue();
            }
            case 22: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(48, "measurement.sgtm.upload.min_delay_after_background", 600000L).get()).longValue();
            }
            case 23: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(65, "measurement.upload.interval", 3600000L).get()).longValue();
            }
            case 24: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(53, "measurement.upload.stale_data_deletion_interval", 86400000L).get()).longValue();
            }
            case 25: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(76, "measurement.upload.retry_count", 6L).get()).intValue();
            }
            case 26: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(36, "measurement.service_client.idle_disconnect_millis", 5000L).get()).longValue();
            }
            case 27: {
                List entries = Flags.entries;
                // Only case 27 reads through the s4_2 and u4_2 holders instead of g3_2 and i3_2.
                s4_2.b.get();
                return ((Long) u4_2.a.f(4, "measurement.test.long_flag", -1L).get()).longValue();
            }
            case 28: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(23, "measurement.upload.max_item_scoped_custom_parameters", 27L).get()).intValue();
            }
            default: {
                List entries = Flags.entries;
                g3_2.b.get();
                return ((Long) i3_2.a.f(67, "measurement.upload.max_bundles", 100L).get()).intValue();
            }
        }
    }

    @Override
    public void onResultReceived(int i, Object error) {
        String message;
        switch (i) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        // Only 6, 7 and 8 are logged. For those codes the error argument must be a Throwable or
        // null, or the cast below throws ClassCastException.
        boolean isError = i == 6 || i == 7 || i == 8;
        if (isError) {
            Log.e("ProfileInstaller", message, (Throwable) error);
        }
    }

    // Multiplies numbers, repeats a string by a number, or merges two objects.
    @Override
    public Request evaluate(ScriptContext context, Request left, Request right) {
        // Both operands are checked as longs first so that integer products stay exact; for
        // example 3 and 4 give the long 12, while 3 and 2.5 fall through to the double branch and
        // give 7.5.
        if (left.isLong() && right.isLong()) {
            long value = left.longValue();
            return NumberValues.ofLong(right.longValue() * value);
        }
        if (left.isNumber() && right.isNumber()) {
            double value = left.doubleValue();
            return NumberValues.ofDouble(right.doubleValue() * value);
        }
        if (left.isString() && right.isNumber()) {
            // The count is truncated by the int cast, so "ab" times 2.7 gives "abab". A count
            // above 0 and below 2, such as 1.9, returns the original string value unchanged, and a
            // count of 0 or less returns ToggleCallback.EMPTY.
            double times = right.doubleValue();
            if (times <= 0.0d) {
                return ToggleCallback.EMPTY;
            }
            if (times < 2.0d) {
                return left;
            }
            String text = left.stringValue();
            // The builder is sized up front to the final length, which is the text length
            // multiplied by the truncated count.
            StringBuilder builder = new StringBuilder(text.length() * ((int) times));
            for (int i = 0; i < ((int) times); i++) {
                builder.append(text);
            }
            String repeated = builder.toString();
            return new SettingGroup(repeated);
        }
        if (left.isNumber() && right.isString()) {
            // Mirror of the branch above for a number on the left and a string on the right; the
            // result repeats the right operand.
            double times = left.doubleValue();
            if (times <= 0.0d) {
                return ToggleCallback.EMPTY;
            }
            if (times < 2.0d) {
                return right;
            }
            String text = right.stringValue();
            StringBuilder builder = new StringBuilder(text.length() * ((int) times));
            for (int i = 0; i < ((int) times); i++) {
                builder.append(text);
            }
            String repeated = builder.toString();
            return new SettingGroup(repeated);
        }
        if (left instanceof ObjectValue) {
            // getClass() throws NullPointerException when right is null, so a null operand fails
            // here rather than in the merge.
            right.getClass();
            if (right instanceof ObjectValue) {
                return mergeObjects(context, (ObjectValue) left, (ObjectValue) right);
            }
        }
        // Any other pair of types, such as a string with a string, ends here, and the message is
        // built from both operands.
        throw new StringException("%s and %s cannot be multiplied", new Object[]{left, right});
    }

    public FeatureFlag(int i) {
        this.kind = i;
    }

    @Override
    public String name() {
        // Returns the operator symbol that evaluate implements.
        return "*";
    }

    @Override
    public SelectionResult selectModule(Context context, String moduleId, ModuleVersions versions) {
        // selection is 0 when both versions are 0, -1 when local is at least remote, and 1 when
        // remote is newer; local 3 and remote 5 give 1, while 5 and 5 give -1.
        SelectionResult result = new SelectionResult();
        result.localVersion = versions.getLocalVersion(context, moduleId);
        // The remote version is requested with true as the third argument, and it is read after
        // the local one.
        int remote = versions.getRemoteVersion(context, moduleId, true);
        result.remoteVersion = remote;
        int local = result.localVersion;
        result.selection = (local == 0 && remote == 0) ? 0 : local >= remote ? -1 : 1;
        return result;
    }

    @Override
    public String[] tokenNames() {
        return new String[]{"LINE_COMMENT", "BLOCK_COMMENT_START", "BLOCK_COMMENT_END"};
    }

    @Override
    public String toString() {
        // Only kind 7 has its own name; every other kind, including all flag constants, uses
        // Object.toString.
        switch (this.kind) {
            case 7:
                return "REMOVE_FROZEN";
            default:
                return super.toString();
        }
    }

    // Reads the calendar item style attributes and checks that the insets are not negative.
    public static FeatureFlag fromStyleResource(Context context, int styleResId) {
        // A resource id of 0 fails here, before any attributes are read.
        Arguments.require("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(styleResId, Styleables.calendarItem);
        // The Rect constructor takes left, top, right and bottom, which here come from attribute
        // indexes 0, 2, 1 and 3 in that order.
        Rect rect = new Rect(obtainStyledAttributes.getDimensionPixelOffset(0, 0), obtainStyledAttributes.getDimensionPixelOffset(2, 0), obtainStyledAttributes.getDimensionPixelOffset(1, 0), obtainStyledAttributes.getDimensionPixelOffset(3, 0));
        ScreenInitializer.loadColorStateList(context, obtainStyledAttributes, 4);
        ScreenInitializer.loadColorStateList(context, obtainStyledAttributes, 9);
        ScreenInitializer.loadColorStateList(context, obtainStyledAttributes, 7);
        obtainStyledAttributes.getDimensionPixelSize(8, 0);
        ShapeModel.builder(context, obtainStyledAttributes.getResourceId(5, 0), obtainStyledAttributes.getResourceId(6, 0), new AbsoluteSize(0)).build();
        // The TypedArray is recycled before the inset checks, so it is already released if one of
        // them throws.
        obtainStyledAttributes.recycle();
        // The returned instance carries only kind 5; none of the values read above are stored in
        // it.
        FeatureFlag style = new FeatureFlag(5);
        Arguments.requireNonNegative(rect.left);
        Arguments.requireNonNegative(rect.top);
        Arguments.requireNonNegative(rect.right);
        Arguments.requireNonNegative(rect.bottom);
        return style;
    }

    // Copies both objects into a new one; nested objects are merged recursively, otherwise later entries win.
    public static ObjectValue mergeObjects(ScriptContext context, ObjectValue base, ObjectValue overrides) {
        // Keys from base are copied first, then each key from overrides is written over them. When
        // both sides hold an object for the same key, those two objects are merged recursively.
        // For example, base {a:{x:1,y:2}, b:1} with overrides {a:{y:3}, b:{z:1}} gives
        // {a:{x:1,y:3}, b:{z:1}}.
        ObjectValue merged = context.createObject();
        Iterator iterator = base.entryIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            merged.setProperty((String) entry.getKey(), (Request) entry.getValue());
        }
        Iterator iterator2 = overrides.entryIterator();
        while (iterator2.hasNext()) {
            Map.Entry entry2 = (Map.Entry) iterator2.next();
            Request existing = merged.getProperty((String) entry2.getKey());
            Request value = (Request) entry2.getValue();
            if (existing != null && (existing instanceof ObjectValue)) {
                // getClass() throws NullPointerException for a null override value, but only when
                // the existing value for that key is an object.
                value.getClass();
                if (value instanceof ObjectValue) {
                    value = mergeObjects(context, (ObjectValue) existing, (ObjectValue) value);
                }
            }
            // Only merged is written to, never base or overrides, so the result is a new object
            // even when no keys overlap.
            merged.setProperty((String) entry2.getKey(), value);
        }
        return merged;
    }
}
