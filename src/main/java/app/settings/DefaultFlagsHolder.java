/*
 * Exposes one shared f_2 constant built from RejectionCounterMapper's default content.
 */
package app.settings;

import c1.f_2;

public abstract class DefaultFlagsHolder {

    public static final f_2 DEFAULT_FLAGS = new f_2(-1301171690, RejectionCounterMapper.DEFAULT_FLAGS_CONTENT, false);
}
