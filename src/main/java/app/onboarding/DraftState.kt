package app.onboarding

/** How the generated configuration resolves names. */
enum class DnsState { ENCRYPTED, STANDARD, NONE }

/** The steps of the onboarding wizard. */
enum class WizardStep { WELCOME, SUBSCRIPTION, IMPORT, VERIFY, WEBSITES, DNS, IMPORT_COMPLETE, ACTIVATE }

/**
 * What the onboarding wizard gathers for a generated configuration: the server's policy line (and the
 * type, host and port read from it), the websites that go through it and the DNS choice.
 */
class DraftState {
    var serverPolicyLine: String = ""
    var type: String = ""
    var host: String = ""
    var port: Int = 0
    val categoryIds: MutableList<String> = mutableListOf()
    val selectedDomains: MutableList<String> = mutableListOf()
    val customDomains: MutableList<String> = mutableListOf()
    val countryCodes: MutableList<String> = mutableListOf()
    var dnsMode: DnsState = DnsState.ENCRYPTED
    var dnsServers: List<String> = emptyList()
}
