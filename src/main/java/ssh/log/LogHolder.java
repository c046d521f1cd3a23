/*
 * Holds one shared logger, created for LogOwner, for static use.
 */
package ssh.log;

import logs.Logger2;
import logs.LoggerFactory;

public abstract class LogHolder {
    public static final Logger2 LOG = LoggerFactory.forClass(
            LogOwner.class);
}
