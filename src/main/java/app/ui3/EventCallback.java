/*
 * Single-method callback through which a ConfigurationEvent is handed to dispatch.
 */
package app.ui3;

import app.configuration.ConfigurationEvent;

public interface EventCallback {

    void dispatch(ConfigurationEvent result);
}
