/*
 * Bundles several zero-argument actions into one Function0, and the variant fixed at construction
 * picks which one runs. Owner and payload are untyped; each branch casts them to the types it
 * expects, so a mismatched pair fails with ClassCastException only when invoke runs. The branches
 * send text built from the payload to the owner, pass a converted payload to a Function1 owner,
 * walk a packed element table, open a view intent, or forward a selection. Every branch returns
 * Unit.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.details.KeyValue;
import app.details.LineGroup;
import app.selection.SelectionHandler;
import app.selection.SelectionItem;
import app.ui3.ThemeAttrs;

import com.google.android.gms.internal.measurement.f2_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import remote.dashboard.RemotePolicyOption;

import java.util.ArrayList;
import java.util.List;

public final class ActionRunner implements Function0 {
    public final int variant;
    public final Object owner;
    public final Object payload;

    public ActionRunner(Object owner, int variant, Object payload) {
        this.variant = variant;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                f2.i1_2 clipboard = (f2.i1_2) this.owner;
                // Variants 0, 4 and 5 have the same shape: a p2.g_2 built from the payload goes to
                // the owner's b method through the f2.j cast. Variant 0 separates lines with one
                // newline, and variant 4 separates the group's lines with a blank line.
                List lines = (List) this.payload;
                p2.g_2 text = new p2.g_2(ph.m_2.Q(lines, "\n", null, null, new ValueMapper(2), 30));
                ((f2.j) clipboard).b(text);
                return Unit.INSTANCE;
            }
            case 1: {
                Function1 callback = (Function1) this.owner;
                Iterable entries = (List) this.payload;
                // Raw strings are copied in iteration order, one per RuntimeLogLine. An empty
                // entries list still invokes the callback, with an empty list.
                ArrayList list = new ArrayList<>(ph.o_2.o(entries, 10));
                for (RuntimeLogLine line : (Iterable<RuntimeLogLine>) entries) {
                    list.add(line.raw);
                }
                callback.invoke(list);
                return Unit.INSTANCE;
            }
            case 2:
                ((Function1) this.owner).invoke(((ConnectionInfo) this.payload).describe());
                return Unit.INSTANCE;
            case 3:
                ((Function1) this.owner).invoke(((RemotePolicyOption) this.payload).name);
                return Unit.INSTANCE;
            case 4: {
                f2.i1_2 clipboard = (f2.i1_2) this.owner;
                LineGroup group = (LineGroup) this.payload;
                p2.g_2 text = new p2.g_2(ph.m_2.Q(group.lines, "\n\n", null, null, new ValueMapper(14), 30));
                ((f2.j) clipboard).b(text);
                return Unit.INSTANCE;
            }
            case 5: {
                f2.i1_2 clipboard = (f2.i1_2) this.owner;
                KeyValue entry = (KeyValue) this.payload;
                p2.g_2 text = new p2.g_2(f2_2.m(entry.key, ": ", entry.value));
                ((f2.j) clipboard).b(text);
                return Unit.INSTANCE;
            }
            case 6: {
                q.i0_2 set = (q.i0_2) this.owner;
                u0.v_2 consumer = (u0.v_2) this.payload;
                // Elements sit in groups of eight, and slot s of group g maps to elements[g * 8 +
                // s]; for example, group 2 slot 5 reads index 21.
                Object[] elements = set.b;
                long[] metadata = set.a;
                // Groups run from 0 to length minus 2, so the last metadata word is never read as
                // a group, and a length below 2 skips the walk entirely.
                int lastGroup = metadata.length - 2;
                if (lastGroup >= 0) {
                    int groupIndex = 0;
                    while (true) {
                        long group = metadata[groupIndex];
                        // Skip groups whose slots are all empty or deleted.
                        if ((((~group) << 7) & group & (-9187201950435737472L)) != -9187201950435737472L) {
                            // This gives 8 while groupIndex is below lastGroup: the difference is
                            // negative, its complement is non-negative and the shift yields 0. On
                            // the last group the difference is 0, the complement is -1, the shift
                            // yields 1 and the count becomes 7.
                            int slotCount = 8 - ((~(groupIndex - lastGroup)) >>> 31);
                            for (int slot = 0; slot < slotCount; slot++) {
                                // A slot is passed to the consumer only when its byte has the top
                                // bit clear. Shifting right by 8 then brings the next slot's byte
                                // into the low position.
                                if ((group & 255) < 128) {
                                    consumer.z(elements[(groupIndex << 3) + slot]);
                                }
                                group >>= 8;
                            }
                            // Only the last group has 7 slots, so this ends the walk once that
                            // group is scanned. A skipped last group ends at the lastGroup check
                            // instead.
                            if (slotCount != 8) {
                                break;
                            }
                        }
                        if (groupIndex == lastGroup) {
                            break;
                        }
                        groupIndex++;
                    }
                }
                return Unit.INSTANCE;
            }
            case 7: {
                Context context = (Context) this.owner;
                Function0 onFailure = (Function0) this.payload;
                Unit unit = Unit.INSTANCE;
                Object result;
                try {
                    // startActivity throws when no activity can handle the view intent. The catch
                    // turns that into a failure value so it does not escape invoke.
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://plans.example/plans.html")));
                    result = unit;
                } catch (Throwable e) {
                    result = ThemeAttrs.createFailure(e);
                }
                // onFailure runs when oh.l_2.a gives a non-null value for the result. Unit is
                // returned either way.
                if (oh.l_2.a(result) != null) {
                    onFailure.invoke();
                }
                return unit;
            }
            default: {
                SelectionHandler handler = (SelectionHandler) this.owner;
                SelectionItem item = (SelectionItem) this.payload;
                handler.onSelect.invoke(item);
                return Unit.INSTANCE;
            }
        }
    }
}
