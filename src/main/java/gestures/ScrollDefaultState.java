/*
 * Node whose i() always returns one shared k9.c0_2; started begins false.
 */
package gestures;

public final class ScrollDefaultState extends g1.q_2 implements e2.b2_2 {
    public static final k9.c0_2 DEFAULT_VALUE = new k9.c0_2(19);
    public boolean started;

    @Override
    public final Object i() {
        return DEFAULT_VALUE;
    }
}
