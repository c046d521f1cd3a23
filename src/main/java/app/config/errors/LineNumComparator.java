/*
 * Orders KLLine objects by ascending getLineNum() value; Kotlin's compareValues puts a null ahead
 * of any non-null value. Any other argument type fails the cast with ClassCastException.
 */
package app.config.errors;

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class LineNumComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        KLLine firstLine = (KLLine) first;
        KLLine secondLine = (KLLine) second;
        return ComparisonsKt.compareValues(firstLine.getLineNum(), secondLine.getLineNum());
    }
}
