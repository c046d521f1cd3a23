/*
 * Callback that supplies keyboard-interactive answers, submethods and the retry decision.
 */
package ssh.auth;

import java.util.List;

import sources.ReaderSource;

public interface KeyboardInteractiveHandler {
    void init(ReaderSource authInfo, String name, String instruction);

    char[] getResponse(String challenge, boolean echo);

    List getSubmethods();

    boolean shouldRetry();
}
