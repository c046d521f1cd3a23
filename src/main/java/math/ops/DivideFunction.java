/*
 * Function1 that integer-divides a boxed int by 3 when kind is 0, or by 5 otherwise, with div
 * choosing whether the input is negated first; the two kinds use opposite conventions for div.
 */
package math.ops;

public final class DivideFunction implements kotlin.jvm.functions.Function1 {
    public final boolean div;
    public final int kind;

    public DivideFunction(final boolean div, final int kind) {
        this.kind = kind;
        this.div = div;
    }

    @Override
    public final Object invoke(Object value) {
        // Java division truncates toward zero, so for v=7, kind 0 and div false the result is -7/3
        // = -2.
        int v = (Integer) value;
        switch (this.kind) {
            case 0:
                return this.div ? v / 3 : (-v) / 3;
            default:
                return this.div ? (-v) / 5 : v / 5;
        }
    }
}
