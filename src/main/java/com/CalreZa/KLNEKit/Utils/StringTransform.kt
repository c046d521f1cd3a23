/*
 * Maps one argument to one result by a mode number fixed at construction, so one class can stand
 * in for many small one-argument functions. Each mode casts the argument to the type it expects.
 * It then either forwards it to another helper or computes a small string, boolean or copy itself.
 * Modes not matched by the `when` (below 0 or above 28) treat the argument as configuration text
 * and report whether it parses.
 */
package com.CalreZa.KLNEKit.Utils

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import app.diagnostics.AppInfo
import app.diagnostics.NetworkAddressFinder
import editor.EditorStrings
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

internal class StringTransform : (Any?) -> Any? {
  private val `field`: Int

  /**
   * Built this way the transform always runs mode 21, the network-interface filter.
   */
  constructor (finder: NetworkAddressFinder) {
    this.`field` = 21
  }

  constructor (`field`: Int) {
    this.`field` = `field`

  }

  /**
   * The argument must match the type the chosen mode casts it to; any mismatch throws
   * ClassCastException before the mode does any work.
   */
  override fun invoke(p1: Any?): Any? {
    when (`field`) {
      0 -> {
        return KLLwIPNative.loadNativeLibrary(p1 as String)
      }
      1 -> {
        return KLLwIPNative.invokeIsRunning(p1 as KLLwIPLibrary)
      }
      2 -> {
        return KLLwIPNative.invokeTimerTick(p1 as KLLwIPLibrary)
      }
      3 -> {
        return KLLwIPNative.invokeDeinit(p1 as KLLwIPLibrary)
      }
      4 -> {
        return KLQuickJSNative.parentDirectory(p1 as File)
      }
      5 -> {
        return KLServerInfoRedactor.replaceUrlWithToken(p1 as ki.g_2)
      }
      6 -> {
        return KLVerifyCrypto.isPem(p1 as String)
      }
      7 -> {
        return d1.e_2(p1 as Map<*,*>)
      }
      8 -> {
        return p1
      }
      9 -> {
        return (p1 as AppInfo).packageName
      }
      10 -> {
        val text = p1 as String
        return StringHelper.checkedArgument(text, "it", text)
      }
      11 -> {
        val line = p1 as String
        val head = ki.n_2.m0(line, ':', line)
        return if (!ki.n_2.O(head)) head else line
      }
      12 -> {
        return EditorStrings.normalize(p1 as String)
      }
      13 -> {
        return p1 as String
      }
      14 -> {
        val line = p1 as String
        return ki.n_2.m0(line, '?', line)
      }
      15 -> {
        val pair = p1 as Pair<*, *>
        // Null components print as the text null, so a pair of (a, null) gives a=null.
        return "${pair.first}=${pair.second}"
      }
      16 -> {
        // The fields are split on commas, and empty parts are dropped before target, scheme and
        // behavior are picked by position or match.
        val line = p1 as String
        val parts = ki.n_2.f0(line, arrayOf(","), 0, 6)
        val mappedParts = ArrayList<String>(oh.o_2.n(parts, 10))
        for (part in parts) {
          StringHelper.addMapped(mappedParts, part)
        }
        val fields = mappedParts.filter {
          it.length > 0
        }
        val target = oh.m_2.M(0, fields) as String? ?: ""
        var scheme = oh.m_2.M(1, fields) as String? ?: ""
        // The scheme is uppercased before joining, so this default is shown as HTTP.
        if (ki.n_2.O(scheme)) {
          scheme = "http"
        }
        val behavior = fields.firstOrNull {
          ki.u_2.t(it, "behavior=", true)
        }
        val nonBlank = oh.n_2.h(
          arrayOf(target, scheme.uppercase(Locale.ROOT), behavior ?: "")
        ).filter {
          !ki.n_2.O(it as String)
        }
        return oh.m_2.P(nonBlank, " | ", null, null, null, 62)
      }
      17 -> {
        return EditorStrings.normalize(p1 as String)
      }
      18 -> {
        return p1 as String
      }
      19 -> {
        return (p1 as oh.z_2).a
      }
      20 -> {
        return Unit
      }
      21 -> {
        // Keeps interfaces that are up and are neither loopback nor tunnel interfaces.
        val networkInterface = p1 as NetworkInterface
        // A missing name becomes empty, so the prefix checks always get a non-null string.
        val name = networkInterface.name ?: ""
        return if(!networkInterface.isUp || networkInterface.isLoopback || ki.u_2.t(
            name, "tun", false
          ) || ki.u_2.t(
            name, "ppp", false
          )) false else true
      }
      22 -> {
        return oh.m_2.C(Collections.list((p1 as NetworkInterface).inetAddresses))
      }
      23 -> {
        // The observer list is read and walked entirely inside the lock on e1.m_2.c. Each element
        // is cast to a one-argument function and called with p1, in list order.
        synchronized(e1.m_2.c) {
          val observers = e1.m_2.i as List<*>
          val size = observers.size
          for (index in 0 until size) {
            (observers[index] as (Any?) -> Any?).invoke(p1)
          }
        }
        return Unit
      }
      24 -> {
        return Unit
      }
      25 -> {
        return "${(p1 as KLLine).lineNum}:${p1.oriString}"
      }
      26 -> {
        // Returns an Intent when the user must still grant VPN permission, and null when it is
        // already granted.
        return VpnService.prepare(p1 as Context)
      }
      27 -> {
        // The duplicate is a separate descriptor with its own lifetime, and closing one does not
        // close the other.
        return (p1 as ParcelFileDescriptor).dup()
      }
      28 -> {
        val value = p1 as Byte
        // Masking with 255 reads the byte as unsigned, so a byte of -1 becomes the text 255.
        return value.toInt().and(255).toString()
      }
    }
    // Returns the parse error of the configuration text, or null when it parses.
    val content = p1 as String
    try {
      // The parsed configuration is discarded and only serves as a parse check. A message-less
      // exception is reported through its toString instead.
      KLConfiguration(rawString = content)
      return null
    }
    catch(error: java.lang.Exception) {
      return error.message ?: error.toString()
    }
  }
}
