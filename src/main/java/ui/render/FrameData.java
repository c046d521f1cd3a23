/*
 * Mutable holder of a timestamp, a count and float values.
 */
package ui.render;

public final class FrameData {
    public long timestamp;
    public int count;
    public float[] values;
}
