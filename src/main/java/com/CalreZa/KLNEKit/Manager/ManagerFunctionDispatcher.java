/*
 * Gathers several unrelated functions behind one Function. They are an engine health check, a
 * class-pair call, cutting the next data frame from an outgoing stream, replacing the signal
 * detail of a report event, registry and kind-table lookups, building a console logger for a name,
 * and encoding an X.509 certificate. The target captured at construction and the argument to apply
 * are both cast per kind. Each instance must therefore be created with the target type its branch
 * expects.
 */
package com.CalreZa.KLNEKit.Manager;

import com.sun.jna.Structure;

import encoding.FieldEncoder;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Function;

import report.AppExecution;
import report.ErrorDetail;
import report.EventApp;
import report.EventAppBuilder;
import report.EventAppValue;
import report.ExitDetail;
import report.ExtraDetail;
import report.ReportEvent;
import report.ReportEventBuilder;
import report.SignalDetail;

import tasks.QueueTask;

/**
 * Applies the function chosen by kind to the captured target and the argument.
 */
public final class ManagerFunctionDispatcher implements Function {
    /**
     * Selects the branch of apply; any value outside 0 through 6 falls through to certificate
     * encoding.
     */
    public final int kind;
    public final Object target;

    public ManagerFunctionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object apply(Object arg) {
        switch (kind) {
            // Kind 0 passes the argument to the captured EngineHealthCheck through
            // KLEngineHealth.runCheck and returns its result.
            case 0: return KLEngineHealth.runCheck((EngineHealthCheck) target, arg);
            case 1: return Structure.b((Class) target, (Class) arg);
            case 2:
                {
                    streams.OutgoingStream outgoing = (streams.OutgoingStream) target;
                    int maxSize = (Integer) arg;
                    // Bytes queued on the stream but not yet framed; sentOffset counts the bytes
                    // that earlier frames already took.
                    int leftToSend = outgoing.queuedBytes - outgoing.sentOffset;
                    // At most maxSize - 10 bytes go into one frame. For example, queuedBytes 100,
                    // sentOffset 40 and maxSize 50 give leftToSend 60 and toSend 40. maxSize must
                    // exceed 10, because a negative toSend reaches the array allocation and
                    // throws.
                    int toSend = Integer.min(leftToSend, maxSize - 10);
                    frames.DataFrame dataFrame;
                    // When nothing is left to send, the result is a null frame and the stream is
                    // left unchanged.
                    if (toSend == 0) {
                        dataFrame = null;
                    } else {
                        // If this frame cannot take everything left (60 left and 40 taken in the
                        // example), another dispatcher of this same kind is registered with the
                        // sender at the stream's level, so the remainder is cut by a later call.
                        if (toSend < leftToSend) {
                            // The rest goes out in a later frame
                            outgoing.sender.send(new ManagerFunctionDispatcher(2, outgoing), 10, outgoing.level, new callbacks.StreamCallback(2, outgoing));
                        }
                        byte[] data = new byte[toSend];
                        int chunk;
                        // Copies from the head of sendQueue across as many buffers as needed. Each
                        // pass takes the smaller of what is still needed and what the head buffer
                        // holds, and a drained head is removed so that get(0) moves to the next
                        // buffer. The queue must hold at least toSend bytes, or get(0) on the
                        // emptied list throws.
                        for (int copied = 0; copied < toSend; copied += chunk) {
                            chunk = Integer.min(toSend - copied, ((ByteBuffer) outgoing.sendQueue.get(0)).remaining());
                            ((ByteBuffer) outgoing.sendQueue.get(0)).get(data, copied, chunk);
                            if (((ByteBuffer) outgoing.sendQueue.get(0)).remaining() == 0) {
                                outgoing.sendQueue.remove(0);
                            }
                        }
                        QueueTask queueTask = outgoing.owner.queueTask;
                        // The frame offset is the stream position before this frame, so it is read
                        // before sentOffset advances.
                        long offset = outgoing.sentOffset;
                        dataFrame = new frames.DataFrame();
                        dataFrame.offset = offset;
                        dataFrame.data = data;
                        dataFrame.length = toSend;
                        // Writes the int 6, the offset and the length through FieldEncoder, then
                        // the payload. Only the bytes up to the buffer position are copied out.
                        ByteBuffer buffer = ByteBuffer.allocate(toSend + 12);
                        FieldEncoder.encodeInt(buffer, 6);
                        FieldEncoder.encodeLong(buffer, offset);
                        FieldEncoder.encodeInt(buffer, toSend);
                        buffer.put(data);
                        byte[] encoded = new byte[buffer.position()];
                        buffer.rewind();
                        buffer.get(encoded);
                        // Advancing sentOffset last makes the next call start after this frame's
                        // bytes: 40 plus 40 gives 80 in the example, which leaves 20 bytes.
                        outgoing.sentOffset += toSend;
                    }
                    return dataFrame;
                }
            case 3:
                {
                    // Returns a rebuilt copy of the report event whose app execution carries the
                    // given signal detail in place of the old one.
                    ReportEvent event = (ReportEvent) target;
                    SignalDetail signal = (SignalDetail) arg;
                    ReportEventBuilder eventBuilder = event.toBuilder();
                    EventApp app = event.app;
                    EventAppBuilder appBuilder = app.toBuilder();
                    AppExecution execution = (AppExecution) ((EventAppValue) app).execution;
                    List entries = execution.entries;
                    ErrorDetail errorDetail = execution.errorDetail;
                    ExitDetail exitDetail = execution.exitDetail;
                    ExtraDetail extraDetail = execution.extraDetail;
                    List binaries = execution.binaries;
                    // binaries is required. A null value stops the rebuild with
                    // IllegalStateException, and the message lists binaries as missing; this
                    // happens before either builder is built.
                    if (binaries == null) {
                        StringBuilder builder = new StringBuilder();
                        if (binaries == null) {
                            builder.append(" binaries");
                        }
                        String message = com.CalreZa.KLNEKit.Configurations.ConcatHelper.concat("Missing required properties:", builder);
                        throw new IllegalStateException(message);
                    }
                    // The new AppExecution keeps the entries, error, exit and extra detail, and
                    // binaries of the original, and swaps in only the signal.
                    appBuilder.execution = new AppExecution(entries, errorDetail, exitDetail, signal, extraDetail, binaries);
                    eventBuilder.app = appBuilder.build();
                    return eventBuilder.build();
                }
            case 4:
                {
                    // Returns the entry that the registry's entriesById holds under the argument
                    // id.
                    registry.EntryRegistry entryRegistry = (registry.EntryRegistry) target;
                    Long id = (Long) arg;
                    return (registry.RegistryEntry) entryRegistry.entriesById.get(id);
                }
            case 5:
                {
                    tables.KindTable table = (tables.KindTable) target;
                    kinds.EntryKind entryKind = (kinds.EntryKind) arg;
                    // Uses the enum constant's ordinal as an index into table.values, so that
                    // array must hold one handler per constant in declaration order; a shorter
                    // array throws ArrayIndexOutOfBoundsException.
                    return ((handlers.KindHandler[]) table.values)[entryKind.ordinal()];
                }
            case 6:
                {
                    String name = (String) arg;
                    long startTime = logging.ConsoleLogger.startTime;
                    logging.LoggerConfig config = logging.ConsoleLogger.config;
                    logging.ConsoleLogger logger = new logging.ConsoleLogger();
                    // 20 is only a starting value, because both branches below overwrite level.
                    logger.level = 20;
                    logger.label = null;
                    logger.name = name;
                    int length = name.length();
                    String levelValue = null;
                    // Walk up the dotted name until a configured level is found
                    for (; levelValue == null && length > -1; length = String.valueOf(name).lastIndexOf(".")) {
                        name = name.substring(0, length);
                        levelValue = config.getProperty("org.slf4j.simpleLogger.log." + name);
                        if (levelValue == null) {
                            levelValue = null;
                        }
                    }
                    // If no prefix matched, the configured default level applies.
                    if (levelValue != null) {
                        logger.level = logging.LoggerConfig.parseLevel(levelValue);
                    } else {
                        logger.level = config.defaultLevel;
                    }
                    return logger;
                }
            default:
                {
                    // Returns the certificate's encoded form. CertificateEncodingException is
                    // checked and apply cannot declare it, so it is rethrown wrapped in
                    // RuntimeException.
                    Certificate certificate = (X509Certificate) arg;
                    try {
                        return certificate.getEncoded();
                    } catch (CertificateEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
        }
    }
}
