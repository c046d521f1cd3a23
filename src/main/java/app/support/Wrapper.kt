/*
 * Wrapper is a small adapter: a constructor fixes its role through kind, and target holds the one
 * object that every method casts back and works on. A method called on an instance built for
 * another role fails at that cast. The largest path reads one TLS handshake message from a
 * ByteBuffer. It picks the message class by the type byte, checks lengths, keeps the raw bytes and
 * tells an optional listener. Other roles load cached settings JSON, transform a drawing context,
 * advance a status value with a compare-and-set loop, update a fingerprint icon, and pass menu,
 * list-layout, motion and byte-sink calls on to target.
 */
package app.support

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.calreza.chute.R

import alerts.AlertError
import bytes.ByteSink
import common.DefaultSettingsTransform
import common.DrawingContext
import common.SettingsV3Transform
import common.ToolbarClickHandler
import compat.DrawableLoader
import construction.ObjectFactory
import delegates.SpecDelegate
import errors.StateError
import extensions.EarlyDataEntry
import extensions.TlsExtension
import files.StorageDirs
import fingerprint.FingerprintDialog
import fingerprint.IconAnimator
import flow.Flows
import flow.MutableValue
import graphics.Checks
import graphics.DefaultState
import handlers.HandshakeListener
import handles.Unwrappable
import handshake.CertificateMessage
import handshake.CertificateVerifyMessage
import handshake.ClientHelloMessage
import handshake.GenericMessage
import handshake.HandshakeMessage
import handshake.ServerHelloMessage
import handshake.TicketMessage
import ioutil.Streams
import json.JsonNode
import logging.DebugLog
import menu.MenuEntry
import motion.ArcSegment
import motion.FloatMotionSpec
import motion.MotionSpecSet
import motion.MotionVector
import motion.SpringFloatSpec
import motion.VectorMotionSpec
import motion.VectorSpringSpec
import notices.Message
import owners.Owner
import protocol.ProtocolConfig
import recycler.BoundsCallback
import recycler.ListLayout
import recycler.ListLayoutParams
import reflection.JsonFailure
import scopes.ScopeHandle
import sentinels.FlowSentinels
import settings.SettingsData
import settings.SettingsTransform
import sources.SinkSource
import status.FixedStatus
import status.IdleStatus
import status.RankedStatus
import status.ReplaceableStatus
import status.Status
import tasks.CancelListener
import tasks.FailureListener
import tasks.SuccessListener
import text.TextHelper
import time.Clock
import tls.CipherSuiteCode
import tls.HandshakeKind
import tls.SignatureCode
import tls.TlsException

import java.io.File
import java.io.FileInputStream
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors

/**
 * Multi-purpose adapter: [kind] selects the role an instance plays and [target] holds the wrapped object.
 */
class Wrapper(
    @JvmField val kind: Int,
    @JvmField var target: Any?
) : BoundsCallback, MenuCallback, SuccessListener, FailureListener, CancelListener, Observer<Any?>,
    ObjectFactory, VectorMotionSpec, MotionSpecSet, ByteSink, Unwrappable {
    /**
     * Creates an instance of the given kind with no target; flag is not stored.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)
    constructor(context: Owner, message: Message) : this(13, context)
    constructor(cap: SinkSource) : this(26, cap.sink() as ByteSink)
    /**
     * Kind 17 points at a settings JSON file inside the storage base directory, which
     * loadCachedSettings and transformSettings use.
     */
    constructor(settings: StorageDirs) : this(17, File(settings.baseDir as File, "com.crashlytics.settings.json"))
    constructor(value: Boolean) : this(16, AtomicBoolean(value))
    /**
     * Builds a default target for some kinds. Kind 6 gets a flow that starts at IdleStatus, used
     * by updateState and state. Kind 7 gets a CountDownLatch of count 1, which the success,
     * failure and cancel callbacks release. Kind 14 gets a 16-slot array. Every other kind gets a
     * DefaultState.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            6 -> Flows.create(IdleStatus.INSTANCE)
            7 -> CountDownLatch(1)
            14 -> arrayOfNulls<Any>(16)
            else -> DefaultState()
        }
    )
    /**
     * Kind 22 holds one row of ArcSegments per interval between key times, built by buildArcs.
     */
    constructor(modes: IntArray, times: FloatArray, points: Array<FloatArray>) : this(22, buildArcs(modes, times, points))
    constructor(view: TextView) : this(29, TextHelper(view))
    /**
     * Kind 24 feeds the motion methods through a SpecDelegate. With a threshold, the delegate gets
     * a vector spring spec. Without one, it gets a nested kind-23 Wrapper whose get returns a
     * float spring spec.
     */
    constructor(dampingRatio: Float, stiffness: Float, threshold: MotionVector?) : this(
        24,
        SpecDelegate(
            20,
            if (threshold != null) VectorSpringSpec(dampingRatio, stiffness, threshold) else Wrapper(dampingRatio, stiffness)
        )
    )
    /**
     * Kind 23 wraps one float spring spec with a fixed threshold of 0.01f.
     */
    constructor(dampingRatio: Float, stiffness: Float) : this(23, SpringFloatSpec(dampingRatio, stiffness, 0.01f))

    /**
     * Returns the parsed JSON from the cached settings file, or null when the file does not exist
     * or when reading or parsing throws. The stream is closed in finally on every path, including
     * when it was never opened.
     */
    fun loadCachedSettings(): JsonNode? {
        Log.isLoggable("FirebaseCrashlytics", 3)
        var inputStream: FileInputStream? = null
        return try {
            val file = target as File
            if (!file.exists()) {
                Log.isLoggable("FirebaseCrashlytics", 2)
                null
            } else {
                inputStream = FileInputStream(file)
                val data = Streams.readText(inputStream)
                JsonNode(data)
            }
        } catch (e: Exception) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
            null
        } finally {
            Streams.closeQuietly(inputStream, "Error while closing settings cache file.")
        }
    }

    /**
     * fp packs two floats: the high 32 bits hold the pivot x and the low 32 bits the pivot y.
     * Moving to the pivot, scaling, then moving back scales about that pivot rather than the
     * origin. For example, with pivot (10, 20) and scale 2, the point (10, 20) stays fixed.
     */
    fun applyPathOffset(sx: Float, sy: Float, fp: Long) {
        val unpackedPath = (target as DrawingContext).transform()
        val high = (fp shr 32).toInt()
        val pivotX = java.lang.Float.intBitsToFloat(high)
        val low = (fp and 0xFFFFFFFFL).toInt()
        unpackedPath.translate(pivotX, java.lang.Float.intBitsToFloat(low))
        unpackedPath.scale(sx, sy)
        unpackedPath.translate(-java.lang.Float.intBitsToFloat(high), -java.lang.Float.intBitsToFloat(low))
    }

    fun movePathBy(x: Float, y: Float) {
        (target as DrawingContext).transform().translate(x, y)
    }

    /**
     * Lock-free update of the status flow, retried until compareAndSet succeeds against the value
     * just read. Replaceable or idle states take the new state. Ranked states take it only when
     * its level is higher. Fixed states keep their current value, and any other state throws
     * StateError. Example: the current ranked level is 2 and the new level is 1, so next stays
     * current and the CAS writes the same value back.
     */
    fun updateState(state: Status) {
        val sm = target as MutableValue
        while (true) {
            var current = sm.getValue()
            val currentStatus = current as Status?
            var next: Any? = currentStatus
            if (currentStatus is ReplaceableStatus || currentStatus == IdleStatus.INSTANCE) {
                next = state
            } else if (currentStatus is RankedStatus) {
                if (state.level > currentStatus.level) next = state
            } else if (currentStatus !is FixedStatus) {
                throw StateError(false, 10)
            }
            // Nulls are swapped for the flow's null sentinel before the CAS, so expected and new
            // values use the same form that the flow stores.
            val placeholder = FlowSentinels.NULL_VALUE
            if (current == null) current = placeholder
            if (next == null) next = placeholder
            if (sm.compareAndSet(current, next)) return
        }
    }

    /**
     * Insets the drawing area. The new size is the current size minus the offset and the requested
     * size, packed like fp in applyPathOffset, and then the content is moved by (x, y). Example: a
     * current size of 100x80 with x=10, y=5, width=20, height=30 gives 70x45 and then
     * translate(10, 5).
     */
    fun setSize(x: Float, y: Float, width: Float, height: Float) {
        val context = target as DrawingContext
        val unpackedPath = context.transform()
        val w = java.lang.Float.intBitsToFloat((context.currentSize() shr 32).toInt()) - (width + x)
        val h = java.lang.Float.intBitsToFloat((context.currentSize() and 0xFFFFFFFFL).toInt()) - (height + y)
        val d = java.lang.Float.floatToRawIntBits(w).toLong()
        val fp = (java.lang.Float.floatToRawIntBits(h).toLong() and 0xFFFFFFFFL) or (d shl 32)
        // A negative width or height, meaning the inset is larger than the current size, goes to
        // Checks.fail before applySize is reached.
        if (!(java.lang.Float.intBitsToFloat((fp shr 32).toInt()) >= 0f &&
                    java.lang.Float.intBitsToFloat((fp and 0xFFFFFFFFL).toInt()) >= 0f)
        ) {
            Checks.fail("Width and height must be greater than or equal to zero")
        }
        context.applySize(fp)
        unpackedPath.translate(x, y)
    }

    fun release() {
        target as ScopeHandle
    }

    /**
     * The current value of the status flow that updateState advances.
     */
    val state: Status
        get() {
            val sm = target as MutableValue
            return sm.getValue() as Status
        }

    @Throws(TlsException::class)
    fun parseHandshake(buffer: ByteBuffer, h: HandshakeListener?, msgSeq: Int): HandshakeMessage {
        val alpnList = target as ProtocolConfig
        buffer.mark()
        val type = buffer.get()
        // The length is a 24-bit big-endian value. For example, bytes 00 01 02 give 258.
        var len = (buffer.get().toInt() and 0xFF shl 16) or
                (buffer.get().toInt() and 0xFF shl 8) or
                (buffer.get().toInt() and 0xFF)
        // Bodies longer than 65536 bytes are rejected before anything is allocated.
        if (len > 65536) {
            throw AlertError("handshake message too large (" + len + " bytes)", 2)
        }
        buffer.reset()

        if (type == HandshakeKind.client_hello.code) {
            val ch = ClientHelloMessage(buffer, alpnList)
            h?.onClientHello()
            return ch
        } else if (type == HandshakeKind.server_hello.code) {
            val sh = ServerHelloMessage()
            sh.extensions = Collections.EMPTY_LIST
            // len now counts the 4-byte header plus the body, which is the size of the raw copy.
            len += 4
            // 44 is the fixed minimum here: 4 header bytes, 2 version bytes, 32 random bytes, 1
            // session-id length byte, 2 cipher-suite bytes, 1 compression byte and the 2 bytes
            // after them.
            if (buffer.remaining() < 44) throw AlertError("Message too short", 2)
            val pos = buffer.position()
            // Skips the type byte and length, which were already read.
            buffer.getInt()
            val b1 = buffer.get()
            val b2 = buffer.get()
            if (!(b1 == 3.toByte() && b2 == 3.toByte())) throw AlertError("Invalid version number (should be 0x0303)", 5)
            sh.random = ByteArray(32)
            buffer.get(sh.random)
            // A random equal to RETRY_RANDOM is only logged; the message is still returned as a
            // ServerHelloMessage.
            if (Arrays.equals(sh.random, ServerHelloMessage.RETRY_RANDOM)) {
                DebugLog.write("HelloRetryRequest!")
            }
            val sessionIdLen = buffer.get().toInt() and 0xFF
            if (sessionIdLen > 32) throw AlertError("session id length exceeds 32", 2)
            // The legacy session id, at most 32 bytes, is read and thrown away.
            buffer.get(ByteArray(sessionIdLen))
            val suite = buffer.getShort()
            // An unknown suite code leaves cipherSuite unset rather than failing.
            Arrays.stream(CipherSuiteCode.values())
                .filter { c -> c.value == suite }
                .findFirst()
                .ifPresent { cs -> sh.cipherSuite = cs }
            if (buffer.get() != 0.toByte()) throw AlertError("Legacy compression method must have the value 0", 2)
            sh.extensions = HandshakeMessage.parseExtensions(buffer, HandshakeKind.server_hello, null)
            sh.raw = ByteArray(len)
            // Goes back to the message start so raw is the len bytes of this message.
            buffer.position(pos)
            buffer.get(sh.raw)
            h?.onServerHello(sh)
            return sh
        } else if (type == HandshakeKind.encrypted_extensions.code) {
            val ee = GenericMessage(1)
            val collection = Collections.EMPTY_LIST
            ee.content = collection
            // The extension list is empty at this point, so the first bytes built here only hold a
            // header with zero extensions. Both content and bytes are replaced after parsing
            // below.
            val encoded = collection.stream().map { ext -> (ext as TlsExtension).encoded() }.collect(Collectors.toList())
            val totalExtLen = encoded.stream().mapToInt { data -> (data as ByteBuffer).remaining() }.sum()
            ee.bytes = ByteArray(6 + totalExtLen)
            val eeBuf = ByteBuffer.wrap(ee.bytes)
            eeBuf.putInt((8 shl 24) or (totalExtLen + 2))
            eeBuf.putShort(totalExtLen.toShort())
            encoded.forEach { ext -> eeBuf.put((ext as ByteBuffer).rewind() as ByteBuffer) }
            len += 4
            if (buffer.remaining() < 6) throw AlertError("Message too short", 2)
            val pos = buffer.position()
            val held = buffer.getInt() and 0xFFFFFF
            // The 24-bit body length must fit in what remains and must cover at least the 2-byte
            // extensions length.
            if (buffer.remaining() < held || held < 2) throw AlertError("Incorrect message length", 2)
            ee.content = HandshakeMessage.parseExtensions(buffer, HandshakeKind.server_hello, alpnList)
            buffer.position(pos)
            ee.bytes = ByteArray(len)
            buffer.mark()
            buffer.get(ee.bytes)
            h?.onEncryptedExtensions(ee, msgSeq)
            return ee
        } else if (type == HandshakeKind.certificate.code) {
            val crt = CertificateMessage()
            crt.entries = ArrayList()
            val pos = buffer.position()
            // The header is parsed from the message start, so after realLen += 4 the raw copy from
            // pos spans header and body.
            var realLen = crt.parseHeader(buffer, HandshakeKind.certificate, 13)
            try {
                // The request context has a 1-byte length prefix. A zero length still sets an
                // empty array, so requestContext is never left null.
                val n = buffer.get().toInt() and 0xFF
                if (n > 0) {
                    crt.requestContext = ByteArray(n)
                    buffer.get(crt.requestContext)
                } else {
                    crt.requestContext = ByteArray(0)
                }
                crt.parseEntries(buffer)
                realLen += 4
                crt.raw = ByteArray(realLen)
                buffer.position(pos)
                buffer.get(crt.raw)
            } catch (e: BufferUnderflowException) {
                throw AlertError("message underflow", 2)
            }
            h?.onCertificate(crt, msgSeq)
            return crt
        } else if (type == HandshakeKind.certificate_request.code) {
            val crr = GenericMessage(0)
            val pos = buffer.position()
            var realLen = crr.parseHeader(buffer, HandshakeKind.certificate_request, 7)
            // Certificate type bytes are read only to move past them; they are not kept.
            val certTypeCount = buffer.get().toInt() and 0xFF
            val certTypes = ByteArray(certTypeCount)
            if (certTypeCount > 0) {
                buffer.get(certTypes)
            }
            crr.content = HandshakeMessage.parseExtensions(buffer, HandshakeKind.certificate_request, null)
            // The bytes consumed after the 4-byte header must equal the declared body length
            // exactly.
            if (buffer.position() - (pos + 4) != realLen) throw AlertError("inconsistent length", 2)
            realLen += 4
            crr.bytes = ByteArray(realLen)
            buffer.position(pos)
            buffer.get(crr.bytes)
            h?.onCertificateRequest(crr, msgSeq)
            return crr
        } else if (type == HandshakeKind.certificate_verify.code) {
            val cvy = CertificateVerifyMessage()
            len += 4
            val pos = buffer.position()
            val realLen = cvy.parseHeader(buffer, HandshakeKind.certificate_verify, 9)
            try {
                val schemeCode = buffer.getShort()
                cvy.scheme = Arrays.stream(SignatureCode.values()).filter { s -> s.value == schemeCode }.findFirst().orElse(null)
                // The signature length is unsigned 16-bit, so 0xFFFF reads as 65535 and not as -1.
                val sigLength = buffer.getShort().toInt() and 0xFFFF
                cvy.signature = ByteArray(sigLength)
                buffer.get(cvy.signature)
                val newPos = buffer.position()
                // The end position must sit exactly header plus body past the start.
                if (newPos - pos != realLen + 4) throw AlertError("Incorrect message length", 2)
                cvy.raw = ByteArray(len)
                buffer.position(pos)
                buffer.get(cvy.raw)
            } catch (e: BufferUnderflowException) {
                throw AlertError("message underflow", 2)
            }
            h?.onCertificateVerify(cvy, msgSeq)
            return cvy
        } else if (type == HandshakeKind.finished.code) {
            val fin = GenericMessage(2)
            len += 4
            DebugLog.write("Got Finished message (" + len + " bytes)")
            // The mark lets the whole message be read again: bytes gets parseHeader's count from
            // where parseHeader leaves the buffer, and content gets header plus body from the
            // start.
            buffer.mark()
            fin.bytes = ByteArray(fin.parseHeader(buffer, HandshakeKind.finished, 36))
            buffer.get(fin.bytes)
            buffer.reset()
            val verifyData = ByteArray(len)
            fin.content = verifyData
            buffer.get(verifyData)
            h?.onFinished(fin, msgSeq)
            return fin
        } else if (type == HandshakeKind.new_session_ticket.code) {
            val nst = TicketMessage()
            var realLen = nst.parseHeader(buffer, HandshakeKind.new_session_ticket, 17)
            nst.lifetime = buffer.getInt()
            // A lifetime outside 0..604800 is rejected.
            if (nst.lifetime > 604800 || nst.lifetime < 0) throw AlertError("Invalid ticket lifetime", 5)
            // ageAdd is an unsigned 32-bit value, widened to Long so values above Int.MAX_VALUE
            // stay positive.
            nst.ageAdd = (buffer.getInt().toLong() and 0xFFFFFFFFL)
            // realLen now bounds what is left after the two 4-byte fields.
            realLen -= 8
            // The nonce has a 1-byte length prefix. The ticket has a 2-byte prefix and may use
            // only the bytes left after the nonce and its prefix byte.
            nst.nonce = TicketMessage.readBytes(buffer, 1, realLen, "ticket nonce")
            nst.ticket = TicketMessage.readBytes(buffer, 2, realLen - (1 + nst.nonce.size), "ticket")
            HandshakeMessage.parseExtensions(buffer, HandshakeKind.new_session_ticket, null).forEach { ext ->
                val extension = ext as TlsExtension
                // At most one early-data extension is accepted. A second one throws, and other
                // extension types are ignored.
                if (extension is EarlyDataEntry) {
                    if (nst.earlyData != null) throw AlertError("repeated extension is not allowed", 2)
                    nst.earlyData = extension
                }
            }
            h?.onNewSessionTicket(nst, msgSeq)
            return nst
        } else {
            // Any other type byte ends parsing with TlsException instead of an alert.
            throw TlsException("Invalid/unsupported message type (" + type + ")")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(): Any {
        val t = target as Type
        val et: EnumSet<*> = if (t is ParameterizedType) {
            val type = t.actualTypeArguments[0]
            if (type !is Class<*>) throw JsonFailure("Invalid EnumSet type: ${t}", 12)
            EnumSet.noneOf(type as Class<Nothing>)
        } else
            throw JsonFailure("Invalid EnumSet type: ${t}", 12)
        return et
    }

    /**
     * Settings version 3 uses the V3 transform. Any other version logs an error and falls back to
     * default values. The clock in target is passed on to the transform.
     */
    fun transformSettings(settings: JsonNode): SettingsData {
        val intVal = settings.getInteger("settings_version").toInt()
        val transform: SettingsTransform = when {
            intVal != 3 -> {
                Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version " + intVal + ". Using default settings values.", null)
                DefaultSettingsTransform(14)
            }
            else -> SettingsV3Transform(14)
        }
        return transform.parse(target as Clock, settings)
    }

    /**
     * Every index gets the same float spring spec.
     */
    override fun get(index: Int): FloatMotionSpec {
        return target as SpringFloatSpec
    }

    /**
     * The bottom edge of a child, including its decor inset and bottom margin.
     */
    override fun childEnd(view: View): Int {
        val lp = view.layoutParams as ListLayoutParams
        return view.bottom + lp.decorInsets.bottom + lp.bottomMargin
    }

    override fun finalVelocity(initial: MotionVector, goal: MotionVector, initialVelocity: MotionVector): MotionVector {
        return (target as SpecDelegate).finalVelocity(initial, goal, initialVelocity)
    }

    /**
     * isEndless is always false, so the motion specs delegated through SpecDelegate are treated as
     * finite.
     */
    override fun parentEnd(): Int { val s = target as ListLayout; return s.layoutHeight - s.bottomPadding() }
    override fun isEndless(): Boolean { target as SpecDelegate; return false }
    override fun parentStart(): Int { val t = target as ListLayout; return t.topPadding() }

    override fun totalNanos(initial: MotionVector, goal: MotionVector, initialVelocity: MotionVector): Long {
        return (target as SpecDelegate).totalNanos(initial, goal, initialVelocity)
    }

    override fun write(first: Int, second: Int, data: ByteArray): Unit {
        val t = target as ByteSink
        t.write(first, second, data)
    }

    override fun valueAtNanos(playTimeNanos: Long, initial: MotionVector, goal: MotionVector, initialVelocity: MotionVector): MotionVector {
        return (target as SpecDelegate).valueAtNanos(playTimeNanos, initial, goal, initialVelocity)
    }

    /**
     * The top edge of a child, pulled up by its decor inset and top margin, to mirror childEnd.
     */
    override fun childStart(view: View): Int {
        val lp = view.layoutParams as ListLayoutParams
        return view.top - (view.layoutParams as ListLayoutParams).decorInsets.top - lp.topMargin
    }
    override fun unwrap(): Any {
        return this
    }

    /**
     * Success, failure and cancel each count down the same latch, so a waiter is released
     * whichever way the task ends.
     */
    override fun handleSuccess(result: Any?) {
        val t = target as CountDownLatch
        t.countDown()
    }

    /**
     * For kind 3 the call is passed on to the menu view's listener. Otherwise, unless the object
     * reached through the toolbar reports its overflow showing, each registered MenuEntry owner
     * prepares its menu.
     */
    override fun onModeChanged(menu: MenuModel) {
        if (kind == 3) {
            val target = target as ActionMenuView
            (target.x)?.onModeChanged(menu)
        } else {
            val target = target as Toolbar
            val expanded = target.a.w
            if (expanded == null || !expanded.isOverflowShowing()) {
                val it = target.K.providers as CopyOnWriteArrayList<MenuEntry>
                for (s in it) s.owner.prepareMenu()
            }
        }
    }

    /**
     * For kind 3 the first owner that handles the item stops the search. A null listener or the
     * toolbar kind returns false.
     */
    override fun onItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        if (kind == 3) {
            val lp = target as ActionMenuView
            val listener = lp.C
            return listener?.let { clickHandler ->
                val entries = ((clickHandler as ToolbarClickHandler).toolbar as Toolbar).K.providers as CopyOnWriteArrayList<MenuEntry>
                entries.any { it.owner.selectItem() }
            } ?: false
        } else {
            target as Toolbar
            return false
        }
    }

    override fun handleCancel() {
        val t = target as CountDownLatch
        t.countDown()
    }

    override fun velocityAtNanos(playTimeNanos: Long, initial: MotionVector, goal: MotionVector, initialVelocity: MotionVector): MotionVector {
        return (target as SpecDelegate).velocityAtNanos(playTimeNanos, initial, goal, initialVelocity)
    }

    override fun handleFailure(e: Exception) {
        val t = target as CountDownLatch
        t.countDown()
    }

    override fun childAt(p: Int): View {
        val s = target as ListLayout
        return s.childAt(p)
    }

    /**
     * Each progress change cancels the pending reset, updates the icon and the help text color,
     * and then schedules the reset again 2000 ms later, so the reset runs only after two seconds
     * with no change.
     */
    override fun onChanged(value: Any?) {
        val intVal = value as Int
        val target = target as FingerprintDialog
        val handler = target.handler
        val runnable = target.resetRunnable
        handler.removeCallbacks(runnable)

        val newProgress = intVal

        if (target.iconView != null) {
            val previousProgress = target.model.previousState
            val context = target.hostContext()
            var iconDrawable: Drawable? = null
            if (context == null) {
                Log.w("FingerprintFragment", "Unable to get asset. Context is null.")
            } else {
                // Only the transitions 0→1, 1→2, 2→1 and 1→3 load an icon. For any other pair
                // iconDrawable stays null and previousState is not advanced.
                when {
                    previousProgress == 0 && newProgress == 1 -> {
                        iconDrawable = DrawableLoader.load(context, R.drawable.fingerprint_dialog_fp_icon)
                    }
                    previousProgress == 1 && newProgress == 2 -> {
                        iconDrawable = DrawableLoader.load(context, R.drawable.fingerprint_dialog_error)
                    }
                    previousProgress == 2 && newProgress == 1 -> {
                        iconDrawable = DrawableLoader.load(context, R.drawable.fingerprint_dialog_fp_icon)
                    }
                    previousProgress == 1 && newProgress == 3 -> {
                        iconDrawable = DrawableLoader.load(context, R.drawable.fingerprint_dialog_fp_icon)
                    }
                }
            }
            if (iconDrawable != null) {
                target.iconView.setImageDrawable(iconDrawable)
                // Only the error and recovery transitions are animated
                if (!(previousProgress == 0 && newProgress == 1) &&
                    (previousProgress == 1 && newProgress == 2 || previousProgress == 2 && newProgress == 1)
                ) {
                    IconAnimator.start(iconDrawable)
                }
                target.model.previousState = newProgress
            }
        }

        target.helpView?.let {
            // Progress 2 shows the help text in the error color; every other value uses the normal
            // color.
            if (newProgress == 2) {
                it.setTextColor(target.errorColor)
            } else {
                it.setTextColor(target.normalColor)
            }
        }

        handler.postDelayed(runnable, 2_000L)
    }

    companion object {
        // Builds one row of arc segments for each interval between consecutive key times
        private fun buildArcs(modes: IntArray, times: FloatArray, points: Array<FloatArray>): Array<Array<ArcSegment?>?> {
            // One row per interval, so n key times give n-1 rows. Each row holds one segment per
            // (x, y) pair of the start point.
            val count = times.size - 1
            val arcs = arrayOfNulls<Array<ArcSegment?>>(count)
            var lastDirection = 1
            var mode = 1
            for (i in 0 until count) {
                // Mode 3 in the input flips between directions 1 and 2 on each use, starting from
                // 2, so modes [3, 3] give 2 and then 1. Modes 1 and 2 set the direction. Unlisted
                // values keep the previous mode.
                when (modes[i]) {
                    0 -> mode = 3
                    1 -> {
                        lastDirection = 1
                        mode = lastDirection
                    }
                    2 -> {
                        lastDirection = 2
                        mode = lastDirection
                    }
                    3 -> {
                        lastDirection = if (lastDirection != 1) 1 else 2
                        mode = lastDirection
                    }
                    4 -> mode = 4
                    5 -> mode = 5
                }
                val start = points[i]
                val end = points[i + 1]
                val startTime = times[i]
                val endTime = times[i + 1]
                // The pair count is rounded up. For example, 4 values give 2 segments that use
                // indices (0,1) and (2,3).
                val size = start.size / 2 + start.size % 2
                val row = arrayOfNulls<ArcSegment>(size)
                for (j in 0 until size) {
                    val xIndex = j * 2
                    val yIndex = xIndex + 1
                    row[j] = ArcSegment(mode, startTime, endTime, start[xIndex], start[yIndex], end[xIndex], end[yIndex])
                }
                arcs[i] = row
            }
            return arcs
        }
    }
}
