package app.chute.tasks;

import app.util2.ConfigImporter;

/**
 * Either in progress or succeeded, depending on the stored state.
 */
public final class ProgressState extends ConfigImporter {
  private static final int IN_PROGRESS = 0;

    public final int state;

  public ProgressState(int state) {
    this.state = state;
  }

  @Override
  public final String toString() {
    switch (state) {
      case IN_PROGRESS:
        return "IN_PROGRESS";
      // Every state other than 0, including negative and unknown values, reports SUCCESS.
      default:
        return "SUCCESS";
    }
  }
}
