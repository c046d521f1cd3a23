/*
 * Static holders for a flow-backed counter that starts at 0, its FlowAdapter wrapper, and an
 * AtomicBoolean started flag that begins as false.
 */
package app.license;

import java.util.concurrent.atomic.AtomicBoolean;

import flow.FlowAdapter;
import flow.FlowUtils;
import flow.MutableFlowState;

public abstract class LicenseState3 {
    public static final MutableFlowState counter = FlowUtils.create(0);
    public static final FlowAdapter counterHolder = new FlowAdapter(counter);
    public static final AtomicBoolean started = new AtomicBoolean(false);
}
