/*
 * Extends a_2 with an accessor that returns an array of a_2.
 */
package data.sources;

import xi.a_2;

public interface MultiSource extends a_2 {
    a_2[] sources();
}
