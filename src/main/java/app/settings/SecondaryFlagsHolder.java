/*
 * Exposes one shared f_2 constant built from RejectionCounterMapper's secondary content.
 */
package app.settings;

import c1.f_2;

public abstract class SecondaryFlagsHolder {

    public static final f_2 SECONDARY_FLAGS = new f_2(-665305059, RejectionCounterMapper.SECONDARY_FLAGS_CONTENT, false);
}
