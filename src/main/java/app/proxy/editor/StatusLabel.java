/*
 * Renders a one-line status text with a font size of m0.b(12). When m_2.I(subtitle) is true, the
 * title is shown alone. Otherwise the text is built from the title, then " · " and the subtitle,
 * using a style that carries the stored color.
 */
package app.proxy.editor;

import di.e_2;
import app.ui3.m0;
import li.m_2;
import oh.x_2;
import p2.d;
import p2.e0_2;
import r0.v5_2;
import u0.p_2;

public final class StatusLabel implements e_2 {

    public final String subtitle;

    public final String title;

    public final long color;

    public StatusLabel(long color, String subtitle, String title) {
        this.subtitle = subtitle;
        this.title = title;
        this.color = color;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        p_2 composer = (p_2) composerArg;
        // The low two bits of the changed flags equal to 2 allow skipping this call.
        if ((((Number) changedArg).intValue() & 3) == 2 && composer.C()) {
            composer.T();
        } else {
            String subtitle = this.subtitle;
            if (m_2.I(subtitle)) {
                // The two branches pass different constant keys to composer.Z, and each one ends
                // with composer.p(false) before returning.
                composer.Z(-716140360);
                long fontSize = m0.b(12);
                v5_2.b(this.title, null, 0L, fontSize, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                composer.p(false);
            } else {
                composer.Z(-716039858);
                d builder = new d();
                builder.a(this.title);
                long color = this.color;
                // The style is handed to builder.d only after the title has been appended. The
                // index it returns goes to builder.c in the finally block, so builder.c still runs
                // if appending the subtitle throws.
                int styleIndex = builder.d(new e0_2(color, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null, null, 65534));
                try {
                    builder.a(" · ".concat(subtitle));
                } finally {
                    builder.c(styleIndex);
                }
                v5_2.c(builder.e(), null, 0L, m0.b(12), null, 0L, 0L, 0, false, 0, 0, null, null, null, composer, 3072, 0, 262134);
                composer.p(false);
            }
        }
        return x_2.a;
    }

}
