package app.chute.tasks;

import app.transport.WorkSpec;

import java.util.Set;
import java.util.UUID;

public final class OneTimeRequestBuilder extends ColorScheme {
  public OneTimeRequestBuilder(Class workerClass) {
    super(workerClass);
  }

  @Override
  public final ColorScheme self() {
    return this;
  }

  /**
   * Builds a OneTimeRequest based on the current state of the Builder.
   *
   * @return A built {@link OneTimeRequest}
   */
  @Override
  public final TextLabels build() {
    // The backoff and device-idle combination is rejected only here, so the error shows when
    // build() is called, not when either setting is made.
    if (backoffCriteriaSet && ((WorkSpec) workSpec).constraints.requiresDeviceIdle) {
      throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job");
    }
    return new OneTimeRequest((UUID) id, (WorkSpec) workSpec, (Set) tags);
  }
}
