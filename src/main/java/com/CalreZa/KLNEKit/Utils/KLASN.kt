/*
 * Looks up the autonomous system number and organization of an IP address in a MaxMind database,
 * held in one shared Reader. openDB swaps in a new Reader under the write lock, while lookups read
 * it under the read lock, so a lookup sees either the old database or the new one. Input text is
 * first reduced from host, host:port or bracketed forms to a bare address. Every failure,
 * including having no open database, ends as null, with an optional warning log.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.maxmind.db.MaxMindDbConstructor
import com.maxmind.db.MaxMindDbParameter
import com.maxmind.db.Reader
import java.io.File
import java.net.InetAddress
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

object KLASN {

    /**
     * The MaxMind reader fills these fields from the record keys named in the annotations; either
     * field is null when the record lacks that key.
     */
    class KLASNLookupResult @MaxMindDbConstructor constructor(
        @MaxMindDbParameter(name = "autonomous_system_number") val autonomousSystemNumber: Long?,
        @MaxMindDbParameter(name = "autonomous_system_organization") val autonomousSystemOrganization: String?) {
    }

    private val dbLock = ReentrantReadWriteLock()
    var reader:Reader? = null


    private  fun lookup(remoteIP:String): KLASNLookupResult?
    {
        val ipStr = normalizeIPAddress(remoteIP) ?: run {
            val level = KLLogLevel.Warning
            // The message lambda is evaluated only when Warning passes the file log level and
            // logging is not switched off by section.
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask)
            {
                KLLogManager.logFromCaller({
                    "Check ASN fail, wrong ip format"
                }, level)
            }
            return null
        }

        try
        {
            val ip = InetAddress.getByName(ipStr)
            val retData = dbLock.read {
                // This non-local return leaves the read block through the lock's finally, so the
                // lock is released even when no database is open.
                val currentReader = reader ?: return null
                currentReader.get(ip, KLASNLookupResult::class.java)
            }
            return retData
        }
        catch (e: Exception)
        {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask)
            {
                KLLogManager.logFromCaller({
                    "Check ASN fail"
                }, level)
            }
            return null
        }
    }

    private fun normalizeIPAddress(text:String): String?
    {
        var ipAddr = text
        ipAddr = ipAddr.trim()
        if (ipAddr.isEmpty())
        {
            return null
        }
        if (ipAddr.startsWith("["))
        {
            val endIdx = ipAddr.indexOf(']')
            if (endIdx <= 0)
            {
                return null
            }
            val suffix = ipAddr.substring(endIdx + 1)
            // After the closing bracket, only nothing or ":" followed by a port is allowed, and
            // the port only has to parse as an Int.
            if (suffix.isNotEmpty() && !suffix.startsWith(":"))
            {
                return null
            }
            if (suffix.startsWith(":"))
            {
                val portText = suffix.substring(1)
                if (portText.toIntOrNull() == null)
                {
                    return null
                }
            }
            ipAddr = ipAddr.substring(1, endIdx)
        }
        else
        {
            val colonIdx = ipAddr.indexOfLast { it == ':' }
            // Exactly one colon marks an IPv4 host with a port; IPv6 text has several colons and
            // is left unchanged.
            if (colonIdx > 0 && ipAddr.indexOf(':') == colonIdx)
            {
                val host = ipAddr.substring(0, colonIdx)
                val portText = ipAddr.substring(colonIdx + 1)
                if (KLUtils.isIPv4(host) && portText.toIntOrNull() != null)
                {
                    ipAddr = host
                }
            }
        }
        val zoneIdx = ipAddr.indexOf('%')
        // A text that begins with % keeps its % here, because the zone is stripped only from index
        // 1 onward.
        if (zoneIdx > 0)
        {
            ipAddr = ipAddr.substring(0, zoneIdx)
        }

        if (!KLUtils.isIP(ipAddr))
        {
            return null
        }
        return ipAddr
    }

    fun lookupASN(ip:String): Long? = lookup(ip)?.autonomousSystemNumber

    fun lookupOrganization(ip:String): String? = lookup(ip)?.autonomousSystemOrganization

    fun openDB(path:String): Boolean
    {
        // If the new database cannot be opened, the current reader stays in use.
        val newReader = try
        {
            Reader(File(path))
        }
        catch (e: Exception)
        {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask)
            {
                KLLogManager.logFromCaller({
                    "Open ASN DB file fail"
                }, level)
            }
            return false
        }

        // The write lock is granted only after running lookups finish, so no lookup is still using
        // the old reader and it can be closed outside the lock.
        val oldReader = dbLock.write {
            val old = reader
            reader = newReader
            old
        }
        // Any failure while closing the old reader is ignored, since the new reader is already in
        // place.
        oldReader?.runCatching { close() }
        return true
    }
}
