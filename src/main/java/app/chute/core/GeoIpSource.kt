package app.chute.core

/**
 * The two MaxMind databases: the file the app keeps under files/klnekit, the bundled asset it is
 * seeded from, the name the engine opens (KLPath's candidates) and the download URL used while no
 * custom URL is set (none: the URL is a setting, geoip_custom_url / ipasn_custom_url).
 */
enum class GeoIpSource(val fileName: String, val assetName: String, val targetName: String, val defaultUrl: String) {
    GEOIP("GEOIP.mmdb", "GEOIP.mmdb", "GeoLite2-Country.mmdb", ""),
    IPASN("IPASN.mmdb", "IPASN.mmdb", "GeoLite2-ASN.mmdb", "");

    /** Held while a download or an import writes this database's temporary file. */
    val lock = Any()

    /** The preference holding this database's custom download URL. */
    val urlKey: String get() = if (this == GEOIP) "geoip_custom_url" else "ipasn_custom_url"
}
