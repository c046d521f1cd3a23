/*
 * Reads Android's global private DNS settings into a PrivateDnsConfig, and builds a
 * CompleterFuture around a FutureCompleter for a CompleterResolver to attach to. The two functions
 * share no state. In execute, the completer and its future reference each other before the
 * resolver is called, so the resolver gets a fully linked completer.
 */
package app.ui3

import android.content.ContentResolver
import android.provider.Settings
import g3.CompleterFuture
import g3.CompleterResolver
import g3.FutureCompleter
import g3.SettableFuture
import qf.PrivateDnsConfig
import qf.PrivateDnsMode

object DnsSettings {

  fun getPrivateDnsConfig(resolver: ContentResolver): PrivateDnsConfig {
    // Any exception from the settings read becomes null, which maps to OFF below.
    val mode = runCatching {
      Settings.Global.getString(resolver, "private_dns_mode")
    }.getOrNull()

    // The specifier is read only in hostname mode, matched case-insensitively; an unreadable or
    // blank value becomes null.
    val hostname = if (mode?.lowercase() == "hostname") {
      runCatching {
        Settings.Global.getString(resolver, "private_dns_specifier")
      }.getOrNull().orEmpty().ifBlank { null }
    } else {
      null
    }

    val dnsMode = when (mode?.lowercase()) {
      "opportunistic" -> PrivateDnsMode.OPPORTUNISTIC
      "hostname" -> PrivateDnsMode.HOSTNAME
      else -> PrivateDnsMode.OFF
    }

    // A hostname survives only for HOSTNAME mode with a non-blank value, so OPPORTUNISTIC and OFF
    // configs always carry a null hostname.
    return PrivateDnsConfig(
      mode = dnsMode,
      hostname = hostname.takeIf { dnsMode == PrivateDnsMode.HOSTNAME && !it.isNullOrBlank() },
    )
  }

  fun execute(resolver: CompleterResolver): CompleterFuture {
    val completer = FutureCompleter()
    completer.cancellationFuture = SettableFuture()

    val future = CompleterFuture(completer)
    completer.future = future
    // Defaults to the resolver's class and is replaced only when attachCompleter returns non-null.
    completer.tag = resolver.javaClass

    try {
      resolver.attachCompleter(completer)?.let { newClass ->
        completer.tag = newClass
      }
    } catch (throwable: Exception) {
      future.delegate.setException(throwable)
    }
    return future
  }
}
