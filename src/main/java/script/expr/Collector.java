/*
 * Visitor that appends each visited Request to a caller-supplied list, storing it unwrapped unless
 * kind is 0.
 */
package script.expr;

import model.Request;

import interp.Visitor;

import java.util.ArrayList;

public final class Collector implements Visitor {
    public final int kind;
    /**
     * The list passed in is stored by reference and mutated in place.
     */
    public final ArrayList list;

    public Collector(final int n, final ArrayList list) {
        this.kind = n;
        this.list = list;
    }

    @Override
    public final void accept(Request value) {
        switch (kind) {
            case 0:
                list.add(value);
                return;
            default:
                list.add(value.unwrap());
        }
    }
}
