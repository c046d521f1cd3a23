/*
 * Gathers many callbacks in one class: a kind code picks what apply and emit do with three
 * captured objects, arg0 to arg2. The store path starts in execute, which runs a kind-2 instance
 * inside the event store's transaction to write one event with its context row, chunked payload
 * and metadata, and then asks the work scheduler to schedule the transport target. Kind 3 rebuilds
 * persisted events from a cursor, and the default apply branch folds dropped-event rows into
 * client metrics. The other methods forward to jq helpers, wrap text ranges into lines, track the
 * widest measured range, copy task results and launch a coroutine tied to a future completer.
 */
package app.chute.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.internal.measurement.kc_2;

import async.CancelSource;
import async.PendingTask;
import async.TaskContinuation;
import async.TaskImpl;
import async.TaskSource;
import builders.EventBuilder;
import app.util2.OnboardWizardScreens;
import common.TaskResults;
import context.ExecutionContext;
import coroutines.CoroutineBuilders;
import coroutines.CoroutineStart;
import coroutines.JobHandle;
import coroutines.JobKey;
import encoding.EventPriority;
import encoding.PayloadEncoding;
import functions.Function2;
import futures.FutureCompleter;
import futures.FutureResolver;
import futures.ResultFuture;
import guards.CriticalSection;
import holders.IntHolder;
import lambdas.SuspendBlock;
import layout.TransportCallback;
import metrics.ClientMetrics;
import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.GlobalMetrics;
import metrics.SourceMetrics;
import metrics.StorageMetrics;
import metrics.TimeWindow;
import paint.TextStyle;
import persistence.EventStore;
import persistence.PersistedEvent;
import persistence.StoreConfig;
import persistence.StoreFunction;
import priority.PriorityMapping;
import ranges.RangeMeasurer;
import ranges.RangeVisitor;
import ranges.TextRange;
import scheduling.StoreScheduler;
import spans.SpanSet;
import transport.EventRecord;
import transport.Payload;
import transport.TransportTarget;
import workmodel.MetricsCollector;
import wrapping.LineWrapper;
import wrapping.WrappedLine;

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

import net.thisptr.jackson.jq.Output;
import net.thisptr.jackson.jq.PathOutput;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Version;
import net.thisptr.jackson.jq.internal.functions.AbstractStartsEndsWithFunction;
import net.thisptr.jackson.jq.internal.functions.DelPathsFunction;
import net.thisptr.jackson.jq.internal.functions.GetPathFunction;
import net.thisptr.jackson.jq.internal.functions.JoinFunction;
import net.thisptr.jackson.jq.internal.functions.PathsFunction;
import net.thisptr.jackson.jq.internal.misc.Functional;
import net.thisptr.jackson.jq.internal.tree.ReduceExpression;
import net.thisptr.jackson.jq.internal.tree.binaryop.assignment.ComplexAssignment;
import net.thisptr.jackson.jq.path.Path;

import json.JQValue;

// Shared callback implementation; kind selects the behavior of the multi-purpose methods.
public final class EventStoreTask implements FutureResolver, CriticalSection,
StoreFunction, TaskContinuation, Output, Path.Mutation, Functional.Consumer, RangeVisitor, RangeMeasurer
{
    /**
     * Kinds in use: 0 from the coroutine constructor, 2, 3 and others in apply(Object), 7 and
     * others in apply(JQValue), and 6, 8, 9 and others in emit. The methods that do not switch
     * never read it.
     */
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg0;

    /**
     * Stores the slots unchecked; their types must match what the branch for this kind casts them
     * to.
     */
    public EventStoreTask(Object arg0, Object arg1, Object arg2, int kind)
    {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Kind 7 deletes paths through DelPathsFunction.c using a path, a scope and a version, and any
     * other kind goes to ComplexAssignment.b.
     */
    @Override
    public JQValue apply(JQValue in) {
        switch (this.kind) {
            case 7: {
                return DelPathsFunction.c(
                        (Path) this.arg0,
                        (Scope) this.arg1,
                        (Version) this.arg2,
                        in
                );
            }

            default:
            {
                return ComplexAssignment.b(
                        (ComplexAssignment) this.arg0,
                        (Scope) this.arg1,
                        (JQValue) this.arg2,
                        in
                );
            }
        }
    }

    /**
     * Fixes kind 0 and casts the block to SuspendBlock right away, so a Function2 that is not also
     * a SuspendBlock fails here rather than later in attachCompleter.
     */
    public EventStoreTask(ExecutionContext context, CoroutineStart start, Function2 block)
    {
        this.kind = 0;
        this.arg0 = context;
        this.arg1 = start;
        this.arg2 = (SuspendBlock) block;
    }

    /**
     * Copies the finished task's outcome into the TaskSource: the result on success, otherwise the
     * exception if there is one. When the task has neither, getAndSet makes the first such call
     * only set the flag, and a later one completes the cancel source's task with null. The method
     * returns an already completed result of null in every case.
     */
    @Override
    public Object onResult(PendingTask destRef) {
        TaskSource source = (TaskSource) this.arg0;
        AtomicBoolean attemptDone = (AtomicBoolean) this.arg1;
        CancelSource sink = (CancelSource) this.arg2;
        if (destRef.isSuccessful()) {
            source.setResult(destRef.getResult());
        } else if (destRef.getException() != null) {
            source.setError(destRef.getException());
        } else if (attemptDone.getAndSet(true)) {
            ((TaskImpl) sink.token.task).complete(null);
        }

        return TaskResults.completed(null);
    }

    /**
     * Kind 2 inserts one event, kind 3 reads events back, and any other kind builds client
     * metrics; key is the database or cursor that the branch works on.
     */
    @Override
    public Object apply(Object key)
    {
        switch (this.kind) {
            case 2:
            {
                EventStore storeManager = (EventStore) this.arg0;
                EventRecord event = (EventRecord) this.arg1;
                Payload payload = event.payload;
                String transport = event.transportName;
                TransportTarget cellInfo = (TransportTarget) this.arg2;
                // The size check reads page_count and page_size from the store's own database,
                // while the inserts go through the database passed in as key.
                SQLiteDatabase db = (SQLiteDatabase) key;
                
                long pageCount = storeManager.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSize = storeManager.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                StoreConfig config = storeManager.config;
                // Size is page count times page size; for example, 1000 pages of 4096 bytes give
                // 4096000 bytes. At or above the configured maximum, nothing is written: a
                // CACHE_FULL drop is recorded for the transport and -1 is returned in place of a
                // row id.
                if (pageCount * pageSize >= config.maxStorageSize)
                {
                    storeManager.recordLogEventDropped(1L, DropReason.CACHE_FULL, transport);
                    return -1L;
                }

                long contextId;
                // Reuses the context row for this target if one exists; otherwise it inserts one
                // with the mapped priority, next_request_ms set to 0, and extras stored as Base64
                // only when present.
                Long existingContextId = EventStore.getContextId(db, cellInfo);
                if (existingContextId != null) 
                {
                    contextId = existingContextId.longValue();
                }
                else 
                {
                    ContentValues values = new ContentValues();
                    values.put("backend_name", cellInfo.backendName);
                    values.put("priority", Integer.valueOf(PriorityMapping.toValue(cellInfo.priority)));
                    values.put("next_request_ms", 0);
                    if (cellInfo.extras != null) 
                    {
                        values.put("extras", Base64.encodeToString(cellInfo.extras, 0));
                    }
                    contextId = db.insert("transport_contexts", null, values);
                }

                // A payload exactly maxBlobSize bytes long still counts as inline; a larger one
                // leaves an empty byte array in the events row.
                boolean isInline = payload.bytes.length <= config.maxBlobSize;
                ContentValues eventValues = new ContentValues();
                eventValues.put("context_id", Long.valueOf(contextId));
                eventValues.put("transport_name", transport);
                eventValues.put("timestamp_ms", Long.valueOf(event.timestampMs));
                eventValues.put("uptime_ms", Long.valueOf(event.uptimeMs));
                eventValues.put("payload_encoding", payload.encoding.name);
                eventValues.put("code", event.code);
                eventValues.put("num_attempts", 0);
                eventValues.put("inline", Boolean.valueOf(isInline));
                eventValues.put("payload", isInline ? payload.bytes : new byte[0]);
                eventValues.put("product_id", event.productId);
                eventValues.put("pseudonymous_id", event.pseudonymousId);
                eventValues.put("experiment_ids_clear_blob", event.experimentIdsClear);
                eventValues.put("experiment_ids_encrypted_blob", event.experimentIdsEncrypted);

                long lastEventId = db.insert("events", null, eventValues);

                // Payloads too large to store inline are split into numbered chunks.
                if (!isInline)
                {
                    // The chunk count rounds up: with maxBlobSize 100 and a 250-byte payload,
                    // ceil(2.5) gives 3 chunks, covering bytes 0 to 100, 100 to 200 and 200 to
                    // 250. sequence_num starts at 1 so that the reader can put the chunks back in
                    // order.
                    int chunks = (int) Math.ceil(((double) payload.bytes.length) / config.maxBlobSize);
                    
                    for (int chunk = 1; chunk <= chunks; chunk++) 
                    {
                        byte[] chunkBytes = Arrays.copyOfRange(
                            payload.bytes,
                            (chunk - 1) * config.maxBlobSize,
                            Math.min(
                                chunk * config.maxBlobSize,
               payload.bytes.length
                            )
                        );
                        ContentValues payloadValues = new ContentValues();
                        payloadValues.put("event_id", Long.valueOf(lastEventId));
                        payloadValues.put("sequence_num", Integer.valueOf(chunk));
                        payloadValues.put("bytes", chunkBytes);
                        db.insert("event_payloads", null, payloadValues);
                    }
                }

                // Writes one event_metadata row per map entry under the new event id; keys and
                // values are cast to String, so each must be one.
                for (Iterator iterator = Collections.unmodifiableMap(event.metadata).entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry metadata = (Map.Entry) iterator.next();
                    ContentValues metadataValues = new ContentValues();
                    metadataValues.put("event_id", Long.valueOf(lastEventId));
                    metadataValues.put("name", (String) metadata.getKey());
                    metadataValues.put("value", (String) metadata.getValue());
                    db.insert("event_metadata", null, metadataValues);
                }

                return Long.valueOf(lastEventId);
            }

            case 3:
            {
                EventStore storeManager = (EventStore) this.arg0;
                ArrayList events = (ArrayList) this.arg1;
                TransportTarget grantType = (TransportTarget) this.arg2;
                // The cursor's columns must come in this order: id, transport name, timestamp,
                // uptime, encoding, inline payload, code, inline flag, product id, pseudonymous
                // id, and the clear and encrypted experiment blobs.
                Cursor cursor = (Cursor) key;
                while (cursor.moveToNext()) 
                {
                    long eventId = cursor.getLong(0);
                    boolean isInline = cursor.getInt(7) != 0;
                    EventBuilder b = new EventBuilder();
                    b.metadata = new HashMap<>();
                    String transport = cursor.getString(1);
                    // A null transport name stops the whole read with a NullPointerException;
                    // events already added to the list stay there.
                    if (transport == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    b.transportName = transport;
                    b.timestampMs = cursor.getLong(2);
                    b.uptimeMs = cursor.getLong(3);
                    if (isInline) {
                        String encoding = cursor.getString(4);
                        // A null encoding column falls back to EventStore.DEFAULT_ENCODING, here
                        // and in the chunked branch.
                        PayloadEncoding payloadEncoding = encoding == null ? EventStore.DEFAULT_ENCODING : new PayloadEncoding(encoding);
                        byte[] inlineBytes = cursor.getBlob(5);
                        b.payload = new Payload(payloadEncoding, inlineBytes);
                    } 
                    else
                    {
                        String encoding2 = cursor.getString(4);
                        PayloadEncoding payloadEncoding2 = encoding2 == null ? EventStore.DEFAULT_ENCODING : new PayloadEncoding(encoding2);
                        // Chunks are read back ordered by sequence_num, so they join in the order
                        // they were written.
                        Cursor chunkCursor = storeManager.getDatabase().query(
                            "event_payloads",
                            new String[] { "bytes" },
                            "event_id = ?",
                            new String[] { String.valueOf(eventId) },
                            null,
                            null,
                            "sequence_num"
                        );
                        try {
                            ArrayList<byte[]> chunks = new ArrayList<>();
                            int totalBytes = 0;
                            // The first pass sums the chunk lengths to size the buffer, and the
                            // second copies each chunk at a running offset. For example, chunks of
                            // 100, 100 and 50 bytes give a 250-byte array with copies at offsets
                            // 0, 100 and 200. No chunk rows give an empty payload.
                            while (chunkCursor.moveToNext()) {
                                byte[] bytes = chunkCursor.getBlob(0);
                                chunks.add(bytes);
                                totalBytes += bytes.length;
                            }
                            byte[] payloadBytes = new byte[totalBytes];
                            int offset = 0;
                            for (int i1 = 0; i1 < chunks.size(); i1++) {
                                byte[] chunk = chunks.get(i1);
                                System.arraycopy(chunk, 0, payloadBytes, offset, chunk.length);
                                offset += chunk.length;
                            }
                            b.payload = new Payload(payloadEncoding2, payloadBytes);
                        } finally {
                            // Closed in finally, so the chunk cursor is released even if a read
                            // throws.
                            chunkCursor.close();
                        }
                    }
                    // Optional columns are copied only when they are not SQL NULL; otherwise the
                    // builder keeps its defaults.
                    if (!cursor.isNull(6)) {
                        b.code = Integer.valueOf(cursor.getInt(6));
                    }
                    if (!cursor.isNull(8)) {
                        b.productId = cursor.getInt(8);
                    }
                    if (!cursor.isNull(9)) {
                        b.pseudonymousId = cursor.getString(9);
                    }
                    if (!cursor.isNull(10)) {
                        b.experimentIdsClear = cursor.getBlob(10);
                    }
                    if (!cursor.isNull(11)) {
                        b.experimentIdsEncrypted = cursor.getBlob(11);
                    }
                    EventRecord event = b.build();
                    // Each event is paired with its row id and with the target captured in arg2,
                    // not with one read from the row.
                    events.add(new PersistedEvent(eventId, grantType, event));
                }

                // The results come back through the list in arg1, not through the return value.
                return null;
            }

            default:
            {
                // The key cursor yields rows of transport name, numeric drop reason and count;
                // arg1 groups them by name, and the collector in arg2 is filled in field by field.
                EventStore storeManager = (EventStore) this.arg0;
                HashMap events = (HashMap) this.arg1;
                MetricsCollector lifecycleState = (MetricsCollector) this.arg2;
                ArrayList completeEvents = (ArrayList) lifecycleState.sourceMetrics;
                Cursor cursor = (Cursor) key;
                while (cursor.moveToNext()) 
                {
                    String transportName = cursor.getString(0);
                    int reasonValue = cursor.getInt(1);
                    DropReason reason = DropReason.REASON_UNKNOWN;
                    // Codes 0 to 6 map to reasons in order; any other code is logged and kept as
                    // REASON_UNKNOWN, so code 9, for example, counts as unknown.
                    if (reasonValue == 0) 
                    {
                        reason = DropReason.REASON_UNKNOWN;
                    } else if (reasonValue == 1) {
                        reason = DropReason.MESSAGE_TOO_OLD;
                    } else if (reasonValue == 2) {
                        reason = DropReason.CACHE_FULL;
                    } else if (reasonValue == 3) {
                        reason = DropReason.PAYLOAD_TOO_BIG;
                    } else if (reasonValue == 4) {
                        reason = DropReason.MAX_RETRIES_REACHED;
                    } else if (reasonValue == 5) {
                        reason = DropReason.INVALID_PAYLOD;
                    } else if (reasonValue == 6) {
                        reason = DropReason.SERVER_ERROR;
                    } else {
                        OnboardWizardScreens.logDebugFormat(reasonValue, "SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN");
                    }
                    long eventCount = cursor.getLong(2);
                    // Repeated transport names append to the same list, in cursor order.
                    if (!events.containsKey(transportName)) 
                    {
                        events.put(transportName, new ArrayList<>());
                    }
                    ((List) events.get(transportName)).add(new DroppedEvent(eventCount, reason));
                }
                // Adds one SourceMetrics per transport to the collector's list; HashMap iteration
                // fixes no order between transports.
                for (Map.Entry entry : (Set<Map.Entry>) events.entrySet()) 
                {
                    int eventCount = SourceMetrics.DEFAULT;
                    new ArrayList();
                    String key2 = (String) entry.getKey();
                    List eventList = Collections.unmodifiableList((List) entry.getValue());
                    completeEvents.add(new SourceMetrics(key2, eventList));
                }
                // The window runs from the stored last_metrics_upload_ms to the store clock's
                // current time. The state table must hold a row, and the transaction is marked
                // successful only if the read finishes.
                long currentMillis = storeManager.clock.getTime();
                SQLiteDatabase database = storeManager.getDatabase();
                database.beginTransaction();
                try 
                {
                    Cursor cursor2 = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        cursor2.moveToNext();
                        lifecycleState.window = new TimeWindow(cursor2.getLong(0), currentMillis);
                    } finally {
                        cursor2.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                long pageCountQuery = storeManager.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSizeQuery = storeManager.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                // Used storage is page count times page size, reported next to the maxStorageSize
                // of StoreConfig.DEFAULT.
                long dbSize = pageCountQuery * pageSizeQuery;
                StoreConfig config = StoreConfig.DEFAULT;
                long maxSize = config.maxStorageSize;
                lifecycleState.storageMetrics = new GlobalMetrics(new StorageMetrics(dbSize, maxSize));
                lifecycleState.appNamespace = (String) storeManager.namespaceProvider.get();

                // Casts the collector's fields back to their types and wraps the source list as
                // unmodifiable to build the returned metrics.
                ClientMetrics eventStoreConfig = new ClientMetrics(
                    (TimeWindow) lifecycleState.window,
                    Collections.unmodifiableList(completeEvents),
                    (GlobalMetrics) lifecycleState.storageMetrics,
                    (String) lifecycleState.appNamespace
                );
                return eventStoreConfig;
            }

        }
    }


    /**
     * Ignores kind: forwards to ReduceExpression.b with arg2 as a JQValue array and the consumed
     * value as a List.
     */
    @Override
    public void accept(Object in) {
        ReduceExpression.b (
                (ReduceExpression) this.arg0,
                (Scope) this.arg1,
                (JQValue[]) this.arg2,
                (List) in
        );
    }


    /**
     * Asks the wrapper's breaker to fill hardWrappedLines with break offsets for the range at the
     * wrapper's width, then adds one WrappedLine per segment, tagged with state, to softLines.
     */
    @Override
    public void onRange(int state, TextRange range, kc_2 result)
    {
        LineWrapper consumer = (LineWrapper) this.arg0;
        ArrayList<Integer> hardWrappedLines = (ArrayList) this.arg1;
        ArrayList<WrappedLine> softLines = (ArrayList) this.arg2;

        consumer.breaker.findBreaks(state, range, hardWrappedLines, consumer.width);


        // Each break splits the range; index -1 stands for the range start.
        int index = -1;
        while (index < hardWrappedLines.size()) {

            int lineStart = (index == -1 ? range.start : (int) hardWrappedLines.get(index));

            // Example: breaks 5 and 12 with range start 0 and end 20 give (0,5), (5,12) and (12,20).
            // With no breaks there is one line, (start, end). The first line starts at range.start.
            int lineEnd = (++index < hardWrappedLines.size()
                    ? (int) hardWrappedLines.get(index)
                    : range.end
            );

            // n breaks give n+1 lines, each ending where the next begins, so together they cover
            // the range without gaps.
            softLines.add(new WrappedLine(state, lineStart, lineEnd));
        }


        // Reports through result.a when the wrapper is no longer active; otherwise result is left
        // untouched.
        if (!consumer.isActive()) {
            result.a = true;
        }

        // The break list is shared across calls, so it is cleared here; without this, the next
        // range would reuse stale offsets.
        hardWrappedLines.clear();
    }


    /**
     * Measures the range with the captured style, rounds up, and raises maxWidth.value when
     * larger, so over many calls it keeps the widest range; for example, widths 10.2 and 7.9 leave
     * 11. The span set is not read.
     */
    @Override
    public void onSize(int state, TextRange range, SpanSet spanSet) {
        TransportCallback measurer = (TransportCallback) this.arg0;
        TextStyle style = (TextStyle) this.arg1;
        IntHolder maxWidth = (IntHolder) this.arg2;
        int width = (int) Math.ceil(measurer.measure(range.start, range.end, style));
        if (width > maxWidth.value) {
            maxWidth.value = width;
        }

    }


    /**
     * Takes the job from the context and, if the completer has a future, adds a JobRunnable built
     * from that job as a listener through DirectExecutor. It then launches the block in a scope
     * made from the context, wrapped in a CompleterBlock that holds the completer, and returns
     * what launch returns.
     */
    @Override
    public Object attachCompleter(FutureCompleter completer) {
        ExecutionContext context = (ExecutionContext) this.arg0;
        CoroutineStart start = (CoroutineStart) this.arg1;
        SuspendBlock block = (SuspendBlock) this.arg2;
        JobHandle job = (JobHandle) context.get(JobKey.INSTANCE);
        JobRunnable cancelJob = new JobRunnable(0, job);
        ResultFuture future = completer.future;
        if (future != null) {
            future.addListener(cancelJob, DirectExecutor.INSTANCE);
        }

        return CoroutineBuilders.launch(CoroutineBuilders.scopeOf(context), null, start, new CompleterBlock((Function2) block, completer, null), 1);
    }


    @Override
    public void emit(JQValue in) {
        // Kinds 6, 8 and 9 go to the starts/ends-with, getpath and join helpers; any other kind
        // goes to PathsFunction.a with arg2 as a Stack.
        switch (this.kind) {
            case 6:
                AbstractStartsEndsWithFunction.a((AbstractStartsEndsWithFunction) this.arg0, (JQValue) this.arg1, (PathOutput) this.arg2, in);
                return;
            case 8:
                {
                    JQValue value = (JQValue) this.arg0;
                    Path path = (Path) this.arg1;
                    GetPathFunction.a(value, (PathOutput) this.arg2, in, path);
                    return;
                }
            case 9:
                JoinFunction.a((JQValue) this.arg0, (Version) this.arg1, (PathOutput) this.arg2, in);
                return;
            default:
                PathsFunction.a((PathOutput) this.arg0, (Scope) this.arg1, (Stack) this.arg2, in);
                return;
        }
    }


    /**
     * The insert runs as a kind-2 task inside the store's transaction, and scheduling happens only
     * after runInTransaction returns, so an exception there skips the schedule call.
     */
    @Override
    public Object execute()
    {
    StoreScheduler storeManager =
        (StoreScheduler) this.arg0;

        TransportTarget cellInfo =
            (TransportTarget) this.arg1;

        EventRecord event =
            (EventRecord) this.arg2;

        EventStore datastore = (EventStore) storeManager.eventStore;
        EventPriority key = cellInfo.priority;

        // The message is built but never written.
        if (Log.isLoggable("TRuntime.".concat("SQLiteEventStore"), 3))
        {
            new StringBuilder("Storing event with priority=").append(key);
        }

        datastore.runInTransaction(
            new EventStoreTask(
                datastore,
                event,
                cellInfo,
                2
        ));

        storeManager.workScheduler.schedule(cellInfo, 1, false);

        return null;
    }
}
