/*
 * Function2 that replays a LogRow.showList call with the captured items, title, subtitle, selected
 * index, selection callback and question value.
 */
package app.dashboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import u0.b_2;
import u0.p_2;

import java.util.List;

public final class ListComposable implements Function2 {
    public final List $items;
    public final Function1 $onSelect;
    public final int $question;
    public final int $selectedIndex;
    public final String $subtitle;
    public final String $title;
    public final int $$changed;

    public ListComposable(List items, String title, String subtitle, int selectedIndex, Function1 onSelect, int changed, int question) {
        this.$items = items;
        this.$title = title;
        this.$subtitle = subtitle;
        this.$selectedIndex = selectedIndex;
        this.$onSelect = onSelect;
        this.$$changed = changed;
        this.$question = question;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        p_2 composer = (p_2) p1;
        ((Integer) p2).getClass();
        // OR-ing 1 into the captured changed value always sets its lowest bit before b_2.A sees
        // it; for example, 6 becomes 7 and 7 stays 7.
        int flags = b_2.A(this.$$changed | 1);
        LogRow.showList(this.$items, this.$title, this.$subtitle, this.$selectedIndex, this.$onSelect, composer, flags, this.$question);
        return Unit.INSTANCE;
    }
}
