/*
 * A two-argument callback that casts its first argument to the composer p_2 and hands the stored
 * title and content to one of six section renderers. The index picks the renderer, and any value
 * outside 0 to 4 falls to MailItemRow.Content. The second argument is never read.
 */
package app.tunnel;

import app.util2.DashComposables;
import app.util2.MailItemRow;
import app.util2.McpScreenComponents;
import app.util2.ProviderUi;
import app.util2.Sections;
import app.util2.TitledGroups;

import u0.p_2;

/**
 * Holds the title and c1.f_2 content shown by the chosen section renderer; both are passed on
 * unchanged.
 */
public final class ConfigRowContent implements ci.e_2 {
    public final int index;

    public final String title;

    public final c1.f_2 content;

    /**
     * The changed argument is accepted but never stored, so it has no effect on invoke.
     */
    public ConfigRowContent(String title, c1.f_2 content, int changed, int index) {
        this.index = index;
        this.title = title;
        this.content = content;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        switch (this.index) {
            case 0: {
                // Every branch computes u0.b_2.C(49) the same way and passes it as the last
                // argument after the composer.
                int flags = u0.b_2.C(49);
                DashComposables.DetailSection(this.title, this.content, composer, flags);
                break;
            }
            case 1: {
                int flags = u0.b_2.C(49);
                Sections.section(this.title, this.content, composer, flags);
                break;
            }
            case 2: {
                int flags = u0.b_2.C(49);
                ProviderUi.renderTitledBox(this.title, this.content, composer, flags);
                break;
            }
            case 3: {
                int flags = u0.b_2.C(49);
                McpScreenComponents.SectionCard(this.title, this.content, composer, flags);
                break;
            }
            case 4: {
                int flags = u0.b_2.C(49);
                TitledGroups.TitledGroup(this.title, this.content, composer, flags);
                break;
            }
            default: {
                int flags = u0.b_2.C(49);
                MailItemRow.Content(this.title, this.content, composer, flags);
                break;
            }
        }
        // The result is always nh.x_2.a, whichever renderer ran.
        return nh.x_2.a;
    }
}
