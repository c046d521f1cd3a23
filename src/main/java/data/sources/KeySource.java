/*
 * Interface exposing a source's keys as a raw, untyped Set.
 */
package data.sources;

import java.util.Set;

public interface KeySource {
    Set keys();
}
