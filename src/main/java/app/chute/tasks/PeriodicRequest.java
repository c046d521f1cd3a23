/*
 * Periodic work request that passes its id, work spec and tags to TextLabels.
 */
package app.chute.tasks;

import app.transport.WorkSpec;

import java.util.Set;
import java.util.UUID;

public final class PeriodicRequest extends TextLabels
{
    public PeriodicRequest(UUID id, WorkSpec workSpec, Set<String> tags)
    {
        super(id, workSpec, tags);
    }
}
