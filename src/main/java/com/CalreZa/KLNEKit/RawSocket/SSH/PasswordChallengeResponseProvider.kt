/*
 * Answers keyboard-interactive prompts for sshj by asking the optional responder first and falling
 * back to the fixed password.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

import net.schmizz.sshj.userauth.method.ChallengeResponseProvider
import net.schmizz.sshj.userauth.password.Resource

internal class PasswordChallengeResponseProvider(
    private val password: String,
    private val responder: KLSSHKeyboardInteractiveResponder?
) : ChallengeResponseProvider {

    override fun init(resource: Resource<*>?, name: String?, instruction: String?) {
        // No initialization needed
    }

    override fun getSubmethods(): List<String> {
        return emptyList()
    }

    override fun getResponse(prompt: String?, echo: Boolean): CharArray {
        // If the responder is missing or yields null, the password is sent for every prompt,
        // whatever its text or echo flag.
        val response = responder?.responseForPrompt(prompt, echo) ?: password
        return response.toCharArray()
    }

    /**
     * Returning false tells sshj not to ask again after a rejected answer.
     */
    override fun shouldRetry(): Boolean {
        return false
    }
}
