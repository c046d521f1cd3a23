/*
 * Draws one label from $labelHolder.b, which must hold a String or the cast throws, by calling
 * r0.x5_2.b with the composer and fixed arguments that include b9.a7_2.f(12). All three branch
 * indices run the same code.
 */
package app.ui5;

public final class TextSectionContent implements ci.e_2 {
    public final nh.i $labelHolder;
    public final int $switch_field;

    public TextSectionContent(nh.i pair, int i) {
        this.$switch_field = i;
        this.$labelHolder = pair;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$switch_field) {
            case 0:
                u0.p_2 composer = (u0.p_2) obj;
                // Draws unless the low two bits of the int argument equal 2 and composer.C() is
                // true, in which case composer.T() runs instead; for example, flags 6 give 6 & 3 =
                // 2 and may skip, while flags 3 always draw.
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.C()) {
                    r0.x5_2.b((String) this.$labelHolder.b, null, 0L, b9.a7_2.f(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3456, 118774);
                } else {
                    composer.T();
                }
                break;
            case 1:
                u0.p_2 composer2 = (u0.p_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.C()) {
                    r0.x5_2.b((String) this.$labelHolder.b, null, 0L, b9.a7_2.f(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer2, 3072, 3456, 118774);
                } else {
                    composer2.T();
                }
                break;
            default:
                u0.p_2 composer3 = (u0.p_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer3.C()) {
                    r0.x5_2.b((String) this.$labelHolder.b, null, 0L, b9.a7_2.f(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer3, 3072, 3456, 118774);
                } else {
                    composer3.T();
                }
                break;
        }
        return nh.x_2.a;
    }
}
