package app.background;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.internal.measurement.nc_2;

import text.TextMeasurer;

import app.ui3.LogUtil;
import app.ui3.TaskResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import jobs.DNSDeferredInitializer;

/**
 * One class serves many callback interfaces, and the constructor's kind picks the behaviour. The
 * meaning and type of first, second and third depend on which method is called and, where a method
 * switches, on kind; a wrong combination fails with a ClassCastException.
 */
public final class DispatchTask implements futures.FutureAttacher, engine.Visitor, nodes.ValueResolver, guard.GuardedWork, eventstore.StoreFunction, tasks.OutcomeCallback, flow.StackHandler, layout.LineVisitor, layout.LineSplitter {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Coroutine form used by launch; kind is fixed at 0 and block must be a SuspendBody or the
     * cast fails here.
     */
    public DispatchTask(app.coroutines.ExecutionContext context, jobs.LaunchScope scope, functions.BinaryFunction block) {
        kind = 0;
        first = context;
        second = scope;
        third = (lambdas.SuspendBody) block;
    }

    @Override
    public void applyPending(Stack stack) {
        rules.Rule rule = (rules.Rule) first;
        engine.Scope env = (engine.Scope) second;
        script.Value[] args = (script.Value[]) third;
        // Bindings are defined from the top of the stack down to the bottom.
        for (int i = stack.size() - 1; i >= 0; i--) {
            flow.Binding clause = (flow.Binding) stack.get(i);
            env.define((String) clause.name, (script.Value) clause.value);
        }
        ArrayList results = new ArrayList();
        ((engine.Node) rule.body).evaluate(env, args[0], new builtins.ResultCollector(0, results));
        // An empty result list yields undefined; otherwise args[0] is overwritten with the picked
        // result, so the caller reads the outcome from the same array.
        args[0] = results.isEmpty() ? types.UndefinedValue.INSTANCE : (script.Value) util.Lists.pick(1, results);
    }

    @Override
    public Object execute() {
        scheduling.Dispatcher dispatcher = (scheduling.Dispatcher) first;
        runtime.Destination destination = (runtime.Destination) second;
        runtime.EventRecord event = (runtime.EventRecord) third;
        eventstore.EventStore store = (eventstore.EventStore) dispatcher.store;
        // Fails fast with a NullPointerException when the dispatcher has no store.
        store.getClass();
        transport.Priority priority = destination.priority;
        if (Log.isLoggable("TRuntime.".concat((String) "SQLiteEventStore"), 3)) {
            StringBuilder message = new StringBuilder();
            message.append("Storing event with priority=");
            message.append(priority);
        }
        ((Long) store.inTransaction(new DispatchTask(store, event, destination, 7))).getClass();
        // Scheduling happens only after the transaction has returned, so the stored event exists
        // when the scheduler acts on the destination.
        dispatcher.scheduler.schedule(destination, 1, false);
        return null;
    }
    
    @Override
    public Object apply(Object obj) {
        int kind = this.kind;
        metrics.DropReason cacheFull = metrics.DropReason.CACHE_FULL;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 7:
                eventstore.EventStore store = (eventstore.EventStore) first;
                runtime.EventRecord event = (runtime.EventRecord) second;
                runtime.EncodedPayload payload = event.payload;
                String transportName = event.transportName;
                runtime.Destination destination = (runtime.Destination) third;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                Long rowId = -1L;
                // Database size is page_count times page_size, for example 1000 pages of 4096
                // bytes giving 4,096,000 bytes.
                long usedBytes = store.database().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.database().compileStatement("PRAGMA page_size").simpleQueryForLong();
                eventstore.StoreConfig config = store.config;
                // At or above the limit the event is not written; one CACHE_FULL drop is counted
                // for the transport and -1 is returned.
                if (usedBytes >= config.maxStorageBytes) {
                    store.recordDrop(1L, cacheFull, transportName);
                } else {
                    // An existing context row for the destination is reused; otherwise a new one
                    // is inserted with next_request_ms 0.
                    Long existingId = eventstore.EventStore.findContextId(database, destination);
                    if (existingId != null) {
                        rowId = existingId;
                    } else {
                        ContentValues contextValues = new ContentValues();
                        contextValues.put("backend_name", destination.backendName);
                        contextValues.put("priority", Integer.valueOf(codec.PriorityCodec.toValue(destination.priority)));
                        contextValues.put("next_request_ms", (Integer) 0);
                        byte[] extras = destination.extras;
                        if (extras != null) {
                            // Extras are stored as Base64 text with flag 0 (DEFAULT); null extras
                            // leave the column unset.
                            contextValues.put("extras", Base64.encodeToString(extras, 0));
                        }
                        rowId = Long.valueOf(database.insert("transport_contexts", (String) null, contextValues));
                    }
                    int maxBlobSize = config.maxBlobBytes;
                    byte[] bytes = payload.bytes;
                    // A payload no longer than maxBlobBytes is stored inline. Otherwise the events
                    // row gets an empty payload and the bytes go to event_payloads.
                    boolean inline = bytes.length <= maxBlobSize;
                    ContentValues eventValues = new ContentValues();
                    eventValues.put("context_id", Long.valueOf(rowId.longValue()));
                    eventValues.put("transport_name", transportName);
                    eventValues.put("timestamp_ms", Long.valueOf(event.eventMillis));
                    eventValues.put("uptime_ms", Long.valueOf(event.uptimeMillis));
                    eventValues.put("payload_encoding", payload.encoding.name);
                    eventValues.put("code", event.code);
                    eventValues.put("num_attempts", (Integer) 0);
                    eventValues.put("inline", Boolean.valueOf(inline));
                    eventValues.put("payload", inline ? bytes : new byte[0]);
                    eventValues.put("product_id", event.productId);
                    eventValues.put("pseudonymous_id", event.pseudonymousId);
                    eventValues.put("experiment_ids_clear_blob", event.experimentIdsClear);
                    eventValues.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);
                    long insert = database.insert("events", (String) null, eventValues);
                    if (!inline) {
                        // Example: 2500 bytes with a 1000-byte limit gives 3 chunks, covering
                        // [0,1000), [1000,2000) and [2000,2500).
                        int chunkCount = (int) Math.ceil(((double) bytes.length) / ((double) maxBlobSize));
                        for (int chunk = 1; chunk <= chunkCount; chunk++) {
                            byte[] chunkBytes = Arrays.copyOfRange(bytes, (chunk - 1) * maxBlobSize, Math.min(chunk * maxBlobSize, bytes.length));
                            ContentValues chunkValues = new ContentValues();
                            chunkValues.put("event_id", Long.valueOf(insert));
                            // Sequence numbers start at 1, and reads order by sequence_num to
                            // rebuild the payload.
                            chunkValues.put("sequence_num", Integer.valueOf(chunk));
                            chunkValues.put("bytes", chunkBytes);
                            database.insert("event_payloads", (String) null, chunkValues);
                        }
                    }
                    // Each metadata entry becomes its own row keyed by the new event id.
                    for (Map.Entry entry : Collections.unmodifiableMap(event.metadata).entrySet()) {
                        ContentValues metadataValues = new ContentValues();
                        metadataValues.put("event_id", Long.valueOf(insert));
                        metadataValues.put("name", (String) entry.getKey());
                        metadataValues.put("value", (String) entry.getValue());
                        database.insert("event_metadata", (String) null, metadataValues);
                    }
                    // On success the result is the events row id, not the context id.
                    rowId = Long.valueOf(insert);
                }
                return rowId;
            case 8:
                eventstore.EventStore eventStore = (eventstore.EventStore) first;
                ArrayList events = (ArrayList) second;
                runtime.Destination eventDestination = (runtime.Destination) third;
                Cursor cursor = (Cursor) obj;
                // Each row becomes a PersistedEvent appended to events; null is returned once the
                // cursor is exhausted.
                while (true) {
                    if (cursor.moveToNext()) {
                        long eventId = cursor.getLong(0);
                        // Column layout: 0 id, 1 transport name, 2 timestamp, 3 uptime, 4
                        // encoding, 5 inline payload, 6 code, 7 inline flag, 8 to 11 optional
                        // fields.
                        boolean isInline = cursor.getInt(7) != 0;
                        app.composition.EventBuilder builder = new app.composition.EventBuilder();
                        builder.metadata = new HashMap();
                        String storedName = cursor.getString(1);
                        if (storedName != null) {
                            builder.transportName = storedName;
                            builder.eventMillis = cursor.getLong(2);
                            builder.uptimeMillis = cursor.getLong(3);
                            if (isInline) {
                                String encodingName = cursor.getString(4);
                                // A null encoding name falls back to DEFAULT_ENCODING.
                                transport.PayloadEncoding encoding = encodingName == null ? eventstore.EventStore.DEFAULT_ENCODING : new transport.PayloadEncoding(encodingName);
                                byte[] blob = cursor.getBlob(5);
                                builder.payload = new runtime.EncodedPayload(encoding, blob);
                            } else {
                                String chunkedEncodingName = cursor.getString(4);
                                transport.PayloadEncoding chunkedEncoding = chunkedEncodingName == null ? eventstore.EventStore.DEFAULT_ENCODING : new transport.PayloadEncoding(chunkedEncodingName);
                                // Chunks are concatenated in sequence_num order. The chunk cursor
                                // is closed on both the normal and the throwing path.
                                Cursor query = eventStore.database().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, (String) null, (String) null, "sequence_num");
                                try {
                                    ArrayList chunks = new ArrayList();
                                    int totalLength = 0;
                                    while (query.moveToNext()) {
                                        byte[] piece = query.getBlob(0);
                                        chunks.add(piece);
                                        totalLength += piece.length;
                                    }
                                    byte[] joined = new byte[totalLength];
                                    int offset = 0;
                                    for (int i = 0; i < chunks.size(); i++) {
                                        byte[] part = (byte[]) chunks.get(i);
                                        System.arraycopy(part, 0, joined, offset, part.length);
                                        offset += part.length;
                                    }
                                    query.close();
                                    builder.payload = new runtime.EncodedPayload(chunkedEncoding, joined);
                                } catch (Throwable error) {
                                    query.close();
                                    throw error;
                                }
                            }
                            // Nullable columns are copied only when present, leaving the builder's
                            // defaults otherwise.
                            if (!cursor.isNull(6)) {
                                builder.code = cursor.getInt(6);
                            }
                            if (!cursor.isNull(8)) {
                                builder.productId = cursor.getInt(8);
                            }
                            if (!cursor.isNull(9)) {
                                builder.pseudonymousId = cursor.getString(9);
                            }
                            if (!cursor.isNull(10)) {
                                builder.experimentIdsClear = cursor.getBlob(10);
                            }
                            if (!cursor.isNull(11)) {
                                builder.experimentIdsEncrypted = cursor.getBlob(11);
                            }
                            events.add(new eventstore.PersistedEvent(eventId, eventDestination, builder.build()));
                        } else {
                            // A row without a transport name aborts the whole read.
                            throw new NullPointerException("Null transportName");
                        }
                    } else {
                        return null;
                    }
                }
            default:
                eventstore.EventStore metricsStore = (eventstore.EventStore) first;
                HashMap droppedBySource = (HashMap) second;
                app.configuration.ServiceHolder holder = (app.configuration.ServiceHolder) third;
                ArrayList sourceMetrics = (ArrayList) holder.secondary;
                Cursor rows = (Cursor) obj;
                metricsStore.getClass();
                // Each row holds source name, drop reason code and count, grouped into lists per
                // source name.
                while (rows.moveToNext()) {
                    String sourceName = rows.getString(0);
                    int reasonCode = rows.getInt(1);
                    metrics.DropReason reason = metrics.DropReason.REASON_UNKNOWN;
                    if (reasonCode == 0) {
                        reason = metrics.DropReason.REASON_UNKNOWN;
                    } else if (reasonCode == 1) {
                        reason = metrics.DropReason.MESSAGE_TOO_OLD;
                    } else if (reasonCode == 2) {
                        reason = cacheFull;
                    } else if (reasonCode == 3) {
                        reason = metrics.DropReason.PAYLOAD_TOO_BIG;
                    } else if (reasonCode == 4) {
                        reason = metrics.DropReason.MAX_RETRIES_REACHED;
                    } else if (reasonCode == 5) {
                        reason = metrics.DropReason.INVALID_PAYLOD;
                    } else if (reasonCode != 6) {
                        LogUtil.debug(reasonCode, "SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN");
                    } else {
                        reason = metrics.DropReason.SERVER_ERROR;
                    }
                    long count = rows.getLong(2);
                    if (!droppedBySource.containsKey(sourceName)) {
                        droppedBySource.put(sourceName, new ArrayList());
                    }
                    ((List) droppedBySource.get(sourceName)).add(new metrics.DroppedEvents(count, reason));
                }
                // Sources follow HashMap iteration order, so their order in the output is
                // unspecified.
                for (Map.Entry sourceEntry : (Set<Map.Entry>) droppedBySource.entrySet()) {
                    sourceMetrics.add(new metrics.SourceMetrics((String) sourceEntry.getKey(), Collections.unmodifiableList((List) sourceEntry.getValue())));
                }
                long now = metricsStore.clock.now();
                SQLiteDatabase db = metricsStore.database();
                db.beginTransaction();
                metrics.TimeWindow uploadWindow;
                try {
                    // The upload window runs from the stored last_metrics_upload_ms to the current
                    // clock time.
                    Cursor stateCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        stateCursor.moveToNext();
                        uploadWindow = new metrics.TimeWindow(stateCursor.getLong(0), now);
                        stateCursor.close();
                    } catch (Throwable error) {
                        stateCursor.close();
                        throw error;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // The holder fields act as scratch slots that are read back when ClientMetrics is
                // built below.
                holder.primary = uploadWindow;
                long storageBytes = metricsStore.database().compileStatement("PRAGMA page_count").simpleQueryForLong() * metricsStore.database().compileStatement("PRAGMA page_size").simpleQueryForLong();
                // The reported storage limit comes from StoreConfig.DEFAULT, and usage is measured
                // the same way as before inserts.
                holder.tertiary = new metrics.GlobalMetrics(new metrics.StorageStats(storageBytes, eventstore.StoreConfig.DEFAULT.maxStorageBytes));
                holder.quaternary = (String) metricsStore.appNamespace.get();
                return new metrics.ClientMetrics((metrics.TimeWindow) holder.primary, Collections.unmodifiableList(sourceMetrics), (metrics.GlobalMetrics) holder.tertiary, (String) holder.quaternary);
        }
    }

    @Override
    public Object onTaskResult(tasks.Outcome outcome) {
        tasks.CompletionSource source = (tasks.CompletionSource) this.first;
        AtomicBoolean flag = (AtomicBoolean) this.second;
        tasks.CancelHandle handle = (tasks.CancelHandle) this.third;
        // A result or an error is forwarded to source. For an outcome with neither, only a second
        // such outcome finishes the target with null, because getAndSet returns the earlier flag
        // value.
        if (outcome.isSuccessful()) {
            source.setResult(outcome.getResult());
        } else if (outcome.getError() != null) {
            source.setError(outcome.getError());
        } else if (flag.getAndSet(true)) {
            tasks.OutcomeImpl target = (tasks.OutcomeImpl) handle.source.target;
            target.finish(null);
        }
        // Whatever the outcome, an already completed task with null is returned.
        return TaskResults.completed(null);
    }

    @Override
    public void accumulate(script.Value obj) {
        try {
            switch (this.kind) {
                // The stack result is delivered only when the value is accepted; otherwise the
                // call returns without completing.
                default:
                    engine.Callback done = (engine.Callback) this.first;
                    engine.Scope scope = (engine.Scope) this.second;
                    Stack stack = (Stack) this.third;
                    if (flow.StackResults.accepts(obj)) {
                        done.complete(flow.StackResults.fromStack(scope.valueFactory, stack), null);
                        return;
                    } else {
                        return;
                    }
                case 1:
                    builtins.StringFunction function = (builtins.StringFunction) this.first;
                    script.Value other = (script.Value) this.second;
                    engine.Callback matchCallback = (engine.Callback) this.third;
                    // Both operands must be strings. The error names the function from its
                    // payload, for example "x() requires string inputs".
                    if (!obj.isString() || !other.isString()) {
                        throw new errors.FormattedException(((String) function.payload).concat("() requires string inputs"));
                    }
                    // The second field is passed as the first argument to matches, and the
                    // incoming value as the second.
                    matchCallback.complete(types.BooleanValue.of(function.matches(other.asString(), obj.asString())), null);
                    return;
                case 4:
                    script.Value source = (script.Value) this.first;
                    engine.Version version = (engine.Version) this.second;
                    engine.Callback joinCallback = (engine.Callback) this.third;
                    source.getClass();
                    // Only arrays and collections are joined; anything else throws "Cannot iterate
                    // over".
                    if ((source instanceof types.ArrayValue) || (source instanceof types.CollectionValue)) {
                        StringBuilder joined = new StringBuilder();
                        Iterator elements = source.elements();
                        script.Value previous = null;
                        while (elements.hasNext()) {
                            script.Value current = (script.Value) elements.next();
                            boolean isString = current.isString();
                            String str = "";
                            if (previous != null) {
                                if (previous.isString()) {
                                    joined.append(previous.asString());
                                } else if (!previous.isNullish()) {
                                    throw new errors.StringException("%s and %s cannot be added", new Object[]{new types.StringValue(joined.toString()), previous});
                                }
                            }
                            // Nullish elements add an empty string. Numbers and booleans are
                            // accepted only from version EXTENDED on, and other values throw.
                            if (isString) {
                                str = current.asString();
                            } else if (!current.isNullish()) {
                                if (version.compare(engine.Versions.EXTENDED) >= 0) {
                                    if (current.isNumber() || current.isBoolean()) {
                                        str = current.toString();
                                    } else {
                                        throw new errors.StringException("%s and %s cannot be added", new Object[]{new types.StringValue(joined.toString()), current});
                                    }
                                } else {
                                    throw new errors.StringException("%s and %s cannot be added", new Object[]{obj, current});
                                }
                            }
                            joined.append(str);
                            previous = obj;
                        }
                        joinCallback.complete(new types.StringValue(joined.toString()), null);
                        return;
                    }
                    throw new errors.StringException("Cannot iterate over %s", new Object[]{source});
                case 3:
                    script.Value target = (script.Value) this.first;
                    nodes.Expression expression = (nodes.Expression) this.second;
                    engine.Callback resultCallback = (engine.Callback) this.third;
                    // The incoming value selects the dispatch used to run expression against
                    // target.
                    flow.Dispatch.of(obj).run(target, expression, resultCallback);
                    return;
            }
        } catch (Throwable th) {
            // Checked throwables are rethrown as they are, without wrapping.
            throw sneakyThrow(th);
        }
    }

    @Override
    public script.Value resolveValue(script.Value value) {
        switch (this.kind) {
            case 2:
                nodes.Expression node = (nodes.Expression) this.first;
                engine.Scope scope = (engine.Scope) this.second;
                engine.Version version = (engine.Version) this.third;
                boolean isPattern = node instanceof nodes.ArrayPattern;
                script.Value nullValue = types.NullValue.INSTANCE;
                // For an array pattern matched against an array, a new array of the same length
                // filled with null is returned, for example 3 elements giving [null, null, null].
                if (isPattern) {
                    value.getClass();
                    if (value instanceof types.ArrayValue) {
                        types.ArrayValue filled = scope.valueFactory.newArray();
                        for (int i = 0; i < value.size(); i++) {
                            filled.push(nullValue);
                        }
                        return filled;
                    }
                }
                if (!(node instanceof nodes.NumberLiteral)) {
                    return nullValue;
                } else {
                    // The value is kept only for a negative number literal at version BASELINE or
                    // earlier; every other case yields null.
                    if (!(((nodes.NumberLiteral) node).number.asDouble() < 0.0d) || version.compare(engine.Versions.BASELINE) > 0) {
                        return nullValue;
                    }
                    return value;
                }
            default:
                ops.OperatorNode operatorNode = (ops.OperatorNode) this.first;
                engine.Scope operandScope = (engine.Scope) this.second;
                script.Value right = (script.Value) this.third;
                script.Value undefined = types.UndefinedValue.INSTANCE;
                // A missing left operand is treated as undefined before the operator combines it
                // with right.
                if (value == null) {
                    value = undefined;
                }
                return operatorNode.operator.combine(operandScope.valueFactory, value, right);
        }
    }

    @Override
    public Object launch(futures.ResultSink request) {
        app.coroutines.ExecutionContext context = (app.coroutines.ExecutionContext) this.first;
        jobs.LaunchScope scope = (jobs.LaunchScope) this.second;
        lambdas.SuspendBody block = (lambdas.SuspendBody) this.third;
        
        DNSDeferredInitializer dns = (DNSDeferredInitializer) context.lookup(jobs.Keys.INITIALIZER);
        ToggleCallback internalCallback = new ToggleCallback(0, dns);
        futures.ListenableSignal callback = request.cancelSignal;
        // With a cancel signal present, its completion runs the toggle callback bound to the
        // looked-up initializer.
        if (callback != null) {
            callback.whenDone(internalCallback, SettingKey.INSTANCE);
        }
        return jobs.CoroutineBuilders.launchIn(jobs.CoroutineBuilders.scopeOf(context), null, scope,
                new SuspendTaskContinuation((functions.BinaryFunction) block, request, null), 1);
    }

    @Override
    public void updateMaxLatency(int i, layout.LineSpan span, rendering.LineOptions options) {
        TextMeasurer measurer = (TextMeasurer) this.first;
        styles.TextStyle style = (styles.TextStyle) this.second;
        counters.IntBox max = (counters.IntBox) this.third;
        // Widths are rounded up, so 12.3 counts as 13; max keeps the largest seen.
        int ceil = (int) Math.ceil(measurer.measure(span.start, span.end, style));
        if (ceil > max.value) {
            max.value = ceil;
        }
    }

    @Override
    public void splitRanges(int i, layout.LineSpan span, nc_2 stop) {
        wrapping.LineWrapper wrapper = (wrapping.LineWrapper) this.first;
        ArrayList breaks = (ArrayList) this.second;
        ArrayList segments = (ArrayList) this.third;

        wrapper.breaker.findBreaks(i, span, breaks, wrapper.maxWidth);
        int index = -1;
        // Each break closes one segment and opens the next. Example: breaks [5, 9] with span start
        // 0 and end 14 give (0,5), (5,9) and (9,14), and no breaks give a single segment from start.
        while (index < breaks.size()) {
            int start = index == -1 ? span.start : ((Integer) breaks.get(index)).intValue();
            index++;
            int end = index < breaks.size() ? ((Integer) breaks.get(index)).intValue() : span.end;
            segments.add(new wrapping.Segment(i, start, end));
        }
        // Sets the stop flag once the wrapper reports no room left.
        if (!wrapper.hasRoom()) {
            stop.a = true;
        }
        // The list is cleared so the same instance can be reused for the next line.
        breaks.clear();
    }

    // Rethrows any throwable without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
