package app.background;

/**
 * Adds no members; it only makes AbstractWorker available under this name.
 */
public abstract class BaseWorker extends AbstractWorker {

}
