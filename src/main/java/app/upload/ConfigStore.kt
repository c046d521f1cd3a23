package app.upload

import app.chute.core.ChuteConfigurationDocument
import app.transport.ConfigurationRepository

/**
 * Where the upload server puts what it receives: into the configurations, when the uploader gave the
 * PIN shown on the phone. A wrong PIN, an empty file or a bad file name fails with its message, which
 * the server shows on the answer page.
 */
class ConfigStore(private val repository: ConfigurationRepository, private val pin: String) {

    fun createDocument(pin: String, name: String, content: String): ChuteConfigurationDocument {
        require(pin.trim() == this.pin) { "Wrong PIN." }
        require(content.isNotBlank()) { "The configuration is empty." }
        return repository.saveConfiguration(name.ifBlank { "Uploaded.conf" }, content, false)
    }
}
