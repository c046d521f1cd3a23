package app.dashboard;

/**
 * Subclasses report the start and end of a range. No ordering between them is checked here.
 */
public abstract class Metrics {
    public abstract int getRangeEnd();

    public abstract int getRangeStart();
}
