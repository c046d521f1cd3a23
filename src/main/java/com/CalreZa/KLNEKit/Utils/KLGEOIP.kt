package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.maxmind.db.MaxMindDbConstructor
import com.maxmind.db.MaxMindDbParameter
import com.maxmind.db.Reader
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** Country lookups for GEOIP rules, from a GeoLite2/GeoIP2 country database (maxmind-db), beside [KLASN]. */
object KLGEOIP {

    class KLGEOIPCountry @MaxMindDbConstructor constructor(
        @MaxMindDbParameter(name = "iso_code") val isoCode: String?,
    )

    class KLGEOIPLookupResult @MaxMindDbConstructor constructor(
        @MaxMindDbParameter(name = "country") val country: KLGEOIPCountry?,
        @MaxMindDbParameter(name = "registered_country") val registeredCountry: KLGEOIPCountry?,
    )

    private val dbLock = ReentrantReadWriteLock()
    private var reader: Reader? = null
    private var path: String? = null
    private val countryCodes: Set<String> = Locale.getISOCountries().toSet()

    val loaded: Boolean get() = dbLock.read { reader != null }

    /** Two-letter ISO 3166 codes; the database holds no others. */
    fun supportCountryCode(code: String): Boolean = code.uppercase(Locale.ROOT) in countryCodes

    /** The ISO country code of the address, or null with no database, no record or a bad address. */
    fun lookupCountryCode(ip: String): String? {
        val text = ip.trim().removePrefix("[").substringBefore(']').substringBefore('%')
        if (!KLUtils.isIP(text)) return null
        return try {
            val address = InetAddress.getByName(text)
            val result = dbLock.read { reader?.get(address, KLGEOIPLookupResult::class.java) } ?: return null
            (result.country?.isoCode ?: result.registeredCountry?.isoCode)?.uppercase(Locale.ROOT)
        } catch (e: Exception) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Check GEOIP fail" }, KLLogLevel.Warning)
            }
            null
        }
    }

    /** On failure the open database stays in use. */
    fun openDB(path: String): Boolean {
        val newReader = try {
            Reader(File(path))
        } catch (e: Exception) {
            if (KLLogLevel.Fatal.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Open GEOIP DB file fail" }, KLLogLevel.Fatal)
            }
            return false
        }
        val old = dbLock.write {
            val previous = reader
            reader = newReader
            this.path = path
            previous
        }
        old?.runCatching { close() }
        return true
    }

    fun snapshot(): Map<String, Any?> = dbLock.read {
        mapOf("loaded" to (reader != null), "path" to path, "databaseType" to reader?.metadata?.databaseType)
    }
}
