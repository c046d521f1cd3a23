/*
 * Implements several callback interfaces over one shared delegate, and each method casts delegate
 * to the single type it needs, so a call whose cast does not fit throws ClassCastException. a
 * sorts items for a view, send posts a gzipped JSON body and reduces the reply to a status, an
 * optional redirect URL and a value parsed from the body, g forwards to WizardCallbackLambda, h
 * fills a context menu, and k uses a gesture to choose between popup.b and popup.a(false).
 */
package app.onboarding

import android.content.Context
import android.util.Log
import android.view.Menu
import com.google.android.gms.internal.measurement.nc_2
import app.ui3.u7_2
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Collections
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import app.diagnostics2.s0_2
import t.p1_2

class WizardEventHandler(val delegate: Any?) : n9.f_2, jg.o_2<jg.e_2>, jg.l_2, wg.b_2 {

    /**
     * Every element of os is cast to wg.m_2, and the list is sorted by its natural ordering before
     * being wrapped in a6.t_2; when owner.a is null nothing happens.
     */
    override fun a(i: Int, os: Array<Any?>) {
        val owner: wg.d = delegate as wg.n_2
        val view = owner.a
        if (view != null) {
            val list = ArrayList<wg.m_2>()
            for (o in os) {
                list.add(o as wg.m_2)
            }
            Collections.sort(list)
            view.Y(a6.t_2(owner, view, list, 13))
        }
    }

    @Throws(IOException::class)
    fun send(request: s0_2): om.b_2 {
        val backend = delegate as x7.b_2
        val url = request.b as URL
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", 4)) {
            String.format("Making request to: %s", url)
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = backend.g
        connection.doOutput = true
        // Redirects are not followed, so a 301, 302 or 307 reaches the caller as the URL in its
        // Location header.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.d as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Both use blocks close before responseCode is read, so the gzip trailer is written
            // before the reply is awaited.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = backend.a
                    val body = request.c as y7.m_2
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoder.a as yb.d
                    val encoderContext = yb.e_2(writer, config.a, config.b, config.c, config.d)
                    encoderContext.g(body)
                    encoderContext.i()
                    encoderContext.b.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are IOException subclasses, so they must
            // be caught before the general IOException clause to map to 500 rather than 400.
            u7_2.b("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return om.b_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            u7_2.b("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return om.b_2(500, null, 0L)
        } catch (e: wb.b_2) {
            u7_2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return om.b_2(400, null, 0L)
        } catch (e: IOException) {
            u7_2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return om.b_2(400, null, 0L)
        }
        val responseCode = connection.responseCode
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", 4)) {
            String.format("Status Code: %d", responseCode)
        }
        u7_2.a(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s")
        u7_2.a(connection.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s")
        // Example: 200 parses the body, 404 returns (404, null, 0), and 307 returns (307, the
        // Location URL, 0).
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return om.b_2(responseCode, null, 0L)
            }
            val inputStream = connection.inputStream
            return inputStream.use {
                val stream: InputStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use { source ->
                    val nextRequestMillis = y7.u_2.a(BufferedReader(InputStreamReader(source))).a
                    om.b_2(responseCode, null, nextRequestMillis)
                }
            }
        }
        val location = connection.getHeaderField("Location")
        return om.b_2(responseCode, URL(location), 0L)
    }

    /**
     * delegate must be a WizardCallbackLambda, which receives result unchanged.
     */
    override fun g(result: Any?) {
        (delegate as WizardCallbackLambda).invoke(result)
    }

    /**
     * Builds three entries in order: two set up by vg.e_2 with indexes 0 and 1, then a paste entry
     * enabled only when view.G0.hasPrimaryClip() is true.
     */
    override fun h(event: jg.e_2) {
        val owner = delegate as p1_2
        val menu: Menu = event.d
        val view = owner.b as tg.c_2
        val context: Context = view.getContext()
        val items = ArrayList<vg.h_2>()
        val firstSetup = vg.e_2(owner, 0)
        val firstItem = vg.h_2(context)
        firstSetup.invoke(firstItem)
        items.add(firstItem)
        val secondSetup = vg.e_2(owner, 1)
        val secondItem = vg.h_2(context)
        secondSetup.invoke(secondItem)
        items.add(secondItem)
        val pasteItem = vg.h_2(context)
        pasteItem.a(android.R.string.paste)
        pasteItem.c = view.G0.hasPrimaryClip()
        pasteItem.d = vg.g_2(vg.f_2(owner, 0))
        items.add(pasteItem)
        for (item in items) {
            // Every entry gets group, id and order 0, with b as its title, c as its enabled flag
            // and d as its click listener.
            menu.add(0, 0, 0, item.b).setEnabled(item.c).setOnMenuItemClickListener(item.d)
        }
    }

    override fun k(event: androidx.datastore.preferences.protobuf.j, result: nc_2) {
        val popup = delegate as ug.a_2
        val gesture = event as jg.t_2
        // When popup.e is false, the handler only sets result.a and leaves the popup untouched.
        if (!popup.e) {
            result.a = true
            return
        }
        val state = gesture.h
        // Example: state 3, popup.c(4) true, popup showing, f−d of 50 and g−e of 120 exceeds 80 on
        // one axis and reaches popup.b; with both differences at most 80, the branch below runs.
        if (state != 2 && state != 3 && state != 4 && state != 5 || !popup.c(4)
            || Math.abs(gesture.f - gesture.d) <= 80 && Math.abs(gesture.g - gesture.e) <= 80 || !popup.a.isShowing()
        ) {
            if (popup.c(1)) {
                popup.a(false)
            }
            return
        }
        popup.b()
    }
}
