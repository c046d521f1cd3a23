/*
 * Request for one-off work; passes its id, work spec and tags straight to the TextLabels
 * constructor.
 */
package app.chute.tasks;

import app.transport.WorkSpec;

import java.util.Set;
import java.util.UUID;

/**
 * A request for one-off work.
 */
public final class OneTimeRequest extends TextLabels {

  public OneTimeRequest(
      UUID id,
      WorkSpec workSpec,
      Set<String> tags) {
    super(id, workSpec, tags);
  }
}
