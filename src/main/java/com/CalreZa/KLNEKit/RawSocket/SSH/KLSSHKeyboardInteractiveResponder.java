/*
 * Supplies the answer for one keyboard-interactive prompt, where echo tells whether the typed
 * response is shown.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

public interface KLSSHKeyboardInteractiveResponder {
    String responseForPrompt(String prompt, boolean echo);
}
