/*
 * A no-argument callback that passes a stored int to its u0.a1_2 state. Index 1 calls i with it,
 * and index 0 or any other value calls j. The two-argument constructor always fixes index 1.
 */
package app.tunnel;

public final class UpdateRunner implements ci.a_2 {
    public final int index;

    public final int value;

    public final u0.a1_2 state;

    public UpdateRunner(u0.a1_2 state, int value, int index) {
        this.index = index;
        this.state = state;
        this.value = value;
    }

    /**
     * Shortcut whose runner always calls state.i(value).
     */
    public UpdateRunner(int value, u0.a1_2 state) {
        this.index = 1;
        this.value = value;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        int amount;
        switch (this.index) {
            case 0:
                amount = this.value;
                this.state.j(amount);
                break;
            case 1:
                amount = this.value;
                this.state.i(amount);
                break;
            // Any index other than 0 and 1 behaves like 0.
            default:
                amount = this.value;
                this.state.j(amount);
                break;
        }
        return nh.x_2.a;
    }
}
