package app.ui

import android.view.ViewGroup
import app.chute.core.PolicyOption
import app.diagnostics.AppInfo
import app.diagnostics.DraftOrderComparator
import app.ui3.CoroutineUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import media.Track
import sorting.SortKey
import java.util.Comparator
import java.util.Locale

// One comparator class for several orderings: [kind] selects the ordering and [delegate]
// holds what it builds on (a set of package names, another comparator or a toggle group).
class FilterStep : Comparator<Any?> {
    /**
     * Selects the branch in compare(): 0 to 8 each pick an ordering, and any other value falls
     * through to the button ordering at the end.
     */
    @JvmField
    val kind: Int

    /**
     * Cast inside compare() to the type its kind expects, so a delegate of the wrong type throws
     * ClassCastException on the first comparison rather than at construction.
     */
    @JvmField
    val delegate: Any?

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Fixes kind 7, so the wrapped comparator decides first and ties fall back to Track keys.
     */
    constructor(comparator: Comparator<*>) {
        this.kind = 7
        this.delegate = comparator
    }

    /**
     * Each branch casts lhs and rhs to the element type it expects (AppInfo, PolicyOption, Track
     * or MaterialButton), so mixing element types throws ClassCastException.
     */
    override fun compare(lhs: Any?, rhs: Any?): Int {
        var compareNullable: Int
        when (this.kind) {
            0 -> {
                val rhsInfo = rhs as AppInfo
                val packageNames = this.delegate as Set<*>
                // The set-membership flags are passed rhs first, which reverses whatever order
                // compareNullable gives for lhs against rhs.
                compareNullable = CoroutineUtils.compareNullable(packageNames.contains(rhsInfo.packageName), packageNames.contains((lhs as AppInfo).packageName))
            }
            1 -> {
                // The delegate FilterStep decides first, and a tie is broken by app name
                // lowercased with Locale.ROOT, so the order does not change with the device
                // locale.
                compareNullable = (this.delegate as FilterStep).compare(lhs, rhs)
                if (compareNullable == 0) {
                    compareNullable = CoroutineUtils.compareNullable((lhs as AppInfo).appName.lowercase(Locale.ROOT), (rhs as AppInfo).appName.lowercase(Locale.ROOT))
                }
            }
            2 -> {
                val compareNullable3: Int = (this.delegate as FilterStep).compare(lhs, rhs)
                compareNullable = if (compareNullable3 == 0) {
                    // Kinds 2 and 6 run the same steps: the delegate decides first, and a tie is
                    // broken by package name.
                    CoroutineUtils.compareNullable((lhs as AppInfo).packageName, (rhs as AppInfo).packageName)
                } else {
                    compareNullable3
                }
            }
            3 -> {
                // Kinds 3 and 4 run the same steps here: the delegate ItemComparator decides
                // first, and a tie is broken by lowercased option name.
                compareNullable = (this.delegate as ItemComparator).compare(lhs, rhs)
                if (compareNullable == 0) {
                    compareNullable = CoroutineUtils.compareNullable((lhs as PolicyOption).name.lowercase(Locale.ROOT), (rhs as PolicyOption).name.lowercase(Locale.ROOT))
                }
            }
            4 -> {
                compareNullable = (this.delegate as ItemComparator).compare(lhs, rhs)
                if (compareNullable == 0) {
                    compareNullable = CoroutineUtils.compareNullable((lhs as PolicyOption).name.lowercase(Locale.ROOT), (rhs as PolicyOption).name.lowercase(Locale.ROOT))
                }
            }
            5 -> {
                compareNullable = (this.delegate as DraftOrderComparator).compare(lhs, rhs)
                if (compareNullable == 0) {
                    // This tie-break uses String.CASE_INSENSITIVE_ORDER rather than lowercasing
                    // with Locale.ROOT as kind 1 does.
                    compareNullable = String.CASE_INSENSITIVE_ORDER.compare((lhs as AppInfo).appName, (rhs as AppInfo).appName)
                }
            }
            6 -> {
                val compareNullable8: Int = (this.delegate as FilterStep).compare(lhs, rhs)
                compareNullable = if (compareNullable8 == 0) {
                    CoroutineUtils.compareNullable((lhs as AppInfo).packageName, (rhs as AppInfo).packageName)
                } else {
                    compareNullable8
                }
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                compareNullable = (this.delegate as Comparator<Any?>).compare(lhs, rhs)
                if (compareNullable == 0) {
                    compareNullable = SortKey.KEY_COMPARATOR.compare((lhs as Track).key, (rhs as Track).key)
                }
            }
            8 -> {
                val compareNullable11: Int = (this.delegate as FilterStep).compare(lhs, rhs)
                compareNullable = if (compareNullable11 == 0) {
                    // The track index is used only as the last tie-break after the delegate
                    // FilterStep.
                    CoroutineUtils.compareNullable((lhs as Track).index, (rhs as Track).index)
                } else {
                    compareNullable11
                }
            }
            else -> {
                val button = lhs as MaterialButton
                val otherButton = rhs as MaterialButton
                val group: ViewGroup = this.delegate as MaterialButtonToggleGroup
                // Boolean.compareTo puts false before true, so unchecked buttons come first. For
                // example, a checked lhs against an unchecked rhs gives 1.
                var compareTo: Int = button.isChecked.compareTo(otherButton.isChecked)
                if (compareTo == 0) {
                    compareTo = button.isPressed.compareTo(otherButton.isPressed)
                    if (compareTo == 0) {
                        // Buttons with equal checked and pressed states keep their order as
                        // children of the toggle group.
                        compareTo = group.indexOfChild(button).compareTo(group.indexOfChild(otherButton))
                    }
                }
                compareNullable = compareTo
            }
        }
        return compareNullable
    }
}
