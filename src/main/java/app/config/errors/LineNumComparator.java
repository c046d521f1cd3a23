package app.config.errors;

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/**
 * Orders KLLine values by getLineNum(), and compareNullable decides how nulls sort. Arguments that
 * are not KLLine throw ClassCastException.
 */
public final class LineNumComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        KLLine kLLine = (KLLine) obj;
        KLLine kLLine2 = (KLLine) obj2;
        return ComparisonsKt.compareValues(kLLine.getLineNum(), kLLine2.getLineNum());
    }
}
