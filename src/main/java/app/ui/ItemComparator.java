/*
 * Orders PolicyOption items by their selected flag, passing the second item before the first, so
 * the order is the reverse of what compareNullable gives for the pair in natural order. Both
 * values of order behave alike, and a non-PolicyOption argument raises ClassCastException.
 */
package app.ui;

import app.chute.core.PolicyOption;
import app.ui3.CoroutineUtils;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final int order;

    public ItemComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object firstItem, Object secondItem) {
        switch (order) {
            case 0:
                Boolean selectedRight = ((PolicyOption) secondItem).selected;
                Boolean selectedLeft = ((PolicyOption) firstItem).selected;
                return CoroutineUtils.compareNullable(selectedRight, selectedLeft);
            default:
                Boolean selectedRightIp = ((PolicyOption) secondItem).selected;
                Boolean selectedLeftIp = ((PolicyOption) firstItem).selected;
                return CoroutineUtils.compareNullable(selectedRightIp, selectedLeftIp);
        }
    }
}
