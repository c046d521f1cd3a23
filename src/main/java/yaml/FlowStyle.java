/*
 * Three styles backed by TRUE, FALSE and null; toString shows the raw value, so AUTO prints Flow
 * style: 'null'.
 */
package yaml;

public enum FlowStyle {
    FLOW(Boolean.TRUE),
    BLOCK(Boolean.FALSE),
    AUTO(null);

    public final Boolean value;

    private FlowStyle(Boolean value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return "Flow style: '" + this.value + "'";
    }
}
