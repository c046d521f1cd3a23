/*
 * Context element whose l() always returns 1.0; key lookup, removal and joining delegate to
 * f9.p_2, and D applies operation once to initial and this element.
 */
package gestures;

public final class UnitDensity implements g1.s_2 {
    @Override
    public final float l() {
        return 1.0f;
    }

    @Override
    public final th.f_2 v(th.g_2 key) {
        return f9.p_2.a(this, key);
    }

    @Override
    public final th.h_2 g(th.h_2 context) {
        return f9.p_2.d(this, context);
    }

    @Override
    public final th.h_2 C(th.g_2 key) {
        return f9.p_2.c(this, key);
    }

    @Override
    public final Object D(di.e_2 operation, Object initial) {
        return operation.invoke(initial, this);
    }
}
