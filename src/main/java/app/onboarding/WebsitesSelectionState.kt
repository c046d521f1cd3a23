/*
 * Holds the chosen website categories, domains, countries and custom domains.
 */
package app.onboarding

data class WebsitesSelectionState(
    val categories: Set<String>,
    val domains: Set<String>,
    val countries: Set<String>,
    val customDomains: List<String>
)
