package app.ui5;

/** Shared {@link SearchState} instance. */
public final class SingletonHolder extends SearchState {

    /** The single identity instance. */
    public static final SingletonHolder instance = new SingletonHolder();
}
