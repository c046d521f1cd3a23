package app.settings;

import u0.b_2;
import u0.d1_2;

public final class EditorFormState {
    /**
     * Each instance creates its own value through b_2.u, starting as the empty string.
     */
    public final d1_2 state = b_2.u("");
}
