package app.proxy.rules

import java.util.Locale

/** The codes a GEOIP rule can name: the two-letter ISO 3166 countries. */
object CountryCodes {
    val codes: List<String> = Locale.getISOCountries().toList()
}
