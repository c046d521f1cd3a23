/*
 * Failure state carrying a Throwable; toString reads its message, so cause must not be null.
 */
package app.chute.tasks;

import app.util2.ConfigImporter;

/**
 * Indicates that the work has failed.
 */
public final class FailureState extends ConfigImporter {
    public final Throwable cause;

  public FailureState(Throwable cause) {
    this.cause = cause;
  }

  @Override
  public final String toString() {
    return "FAILURE (" + cause.getMessage() + ")";
  }
}
