/*
 * Serves as one of two kinds of action, depending on $kind, and the captured object's type must
 * match. Kinds 0, 1 and 2 treat it as a boolean state, setting true for 0 and false for 1 and 2.
 * Any other kind treats it as an EntryList and groups its entries by key into a KeyValueTable
 * wrapped in a GroupedResult.
 */
package app.proxy.editor;

import collection.EmptyArrays;
import collection.KeyValueTable;
import collection.ValueList;
import core.Unit;
import functions.Function0;
import grouping.GroupedResult;
import runtime.ColorsKey;
import runtime.EntryList;
import runtime.EntryRecord;
import runtime.MutableState2;
import runtime.TaggedKey;

import java.util.ArrayList;

public final class ListGrouperAction implements Function0 {
    public final int $kind;
    public final Object $this_lazyListItemsGrouper;

    public ListGrouperAction(int n, Object object) {
        this.$kind = n;
        this.$this_lazyListItemsGrouper = object;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object object = this.$this_lazyListItemsGrouper;
        switch (this.$kind) {
            default: {
                // Group the entries by key; several entries under one key are collected in a list
                ArrayList entries = ((EntryList)object).entries;
                int size = entries.size();
                // The table is sized to the entry count, the most keys there can be if no two
                // entries share one.
                KeyValueTable keyValueTable = new KeyValueTable(size);
                int count = entries.size();
                for (int n = 0; n < count; n++) {
                    EntryRecord entryRecord = (EntryRecord)entries.get(n);
                    Object value = entryRecord;
                    // A tagged entry gets a compound key of id and tag, so two entries with the
                    // same localID but different tags land in separate groups; an untagged entry
                    // uses its boxed localID.
                    Object tag = entryRecord.tag;
                    int localId = entryRecord.localID;
                    Object key;
                    if (tag != null) {
                        key = new TaggedKey(localId, entryRecord.tag);
                    } else {
                        key = localId;
                    }
                    // A negative index means the key is absent, and its bitwise complement is the
                    // slot to fill. For example, -4 gives slot 3.
                    int index = keyValueTable.findIndex(key);
                    int absent;
                    if (index < 0) {
                        absent = 1;
                    } else {
                        absent = 0;
                    }
                    Object existing;
                    if (absent != 0) {
                        existing = null;
                    } else {
                        existing = keyValueTable.values[index];
                    }
                    // The first entry for a key is stored on its own. The second turns the slot
                    // into a ValueList holding both, and later entries are appended to that list.
                    // Example: entries A (id 1), B (id 2), C (id 1) give key 1 → [A, C] and key 2
                    // → B.
                    if (existing != null) {
                        if (existing instanceof ValueList) {
                            ValueList valueList = (ValueList)existing;
                            valueList.add(value);
                            value = valueList;
                        } else {
                            Object[] emptyArray = EmptyArrays.EMPTY;
                            ValueList valueList = new ValueList(2);
                            valueList.add(existing);
                            valueList.add(value);
                            value = valueList;
                        }
                    }
                    // A new key writes both key and value at the complemented slot; an existing
                    // key only replaces its value.
                    if (absent != 0) {
                        int slot = ~index;
                        keyValueTable.keys[slot] = key;
                        keyValueTable.values[slot] = value;
                    } else {
                        keyValueTable.values[index] = value;
                    }
                }
                return new GroupedResult(keyValueTable);
            }
            case 2: {
                ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
                ((MutableState2)object).setValue(false);
                return unit;
            }
            case 1: {
                ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
                ((MutableState2)object).setValue(false);
                return unit;
            }
            case 0: 
        }
        ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
        ((MutableState2)object).setValue(true);
        return unit;
    }
}
