/*
 * Parses a configuration text inside a coroutine and publishes the outcome into compose state.
 * create copies the activity, text, editor view model and two state holders into a fresh job bound
 * to the scope, and invokeSuspend does all the work in one pass with no suspension point. A parsed
 * draft goes into configState, the view model is flagged as holding a config, and a localized
 * valid-configuration message is set. A parse error instead puts its message into messageState.
 * The activity's loading state is cleared in both cases.
 */
package app.ui;

import app.config.ConfigCodec;
import app.config.StructuredConfigDraft;
import app.coroutines.Continuation;
import app.coroutines.internal.SuspendLambda;
import app.coroutines.intrinsics.CoroutineSingletons;
import app.coroutines.scope.CoroutineScope;
import app.editor.ConfigViewModel;
import app.functions.Function2;
import app.runtime.MutableState2;
import app.stdlib.FailureResult;
import app.stdlib.ResultUtil;
import app.stdlib.Unit;
import app.ui3.ThemeAttrs;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import com.calreza.chute.R;

public final class ConfigLoadJob extends SuspendLambda implements Function2 {
    public final ConfigurationStructuredEditorActivity activity;

    public final String configText;

    public final ConfigViewModel editorState;

    public final MutableState2 configState;

    public final MutableState2 messageState;

    /**
     * Set only by create from its first argument, never by the constructor.
     */
    public Object scope;

    public ConfigLoadJob(ConfigurationStructuredEditorActivity activity, String configText, ConfigViewModel editorState, MutableState2 configState, MutableState2 messageState, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.configText = configText;
        this.editorState = editorState;
        this.configState = configState;
        this.messageState = messageState;
    }

    /**
     * Each launch needs its own job, so create copies every capture into a new instance and
     * attaches the scope value, leaving this instance unchanged.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        MutableState2 configState = this.configState;
        MutableState2 messageState = this.messageState;
        ConfigurationStructuredEditorActivity activity = this.activity;
        String configText = this.configText;
        ConfigViewModel editorState = this.editorState;
        ConfigLoadJob job = new ConfigLoadJob(activity, configText, editorState, configState, messageState, continuation);
        job.scope = value;
        return job;
    }

    /**
     * Runs straight through: it builds a job via create, drives invokeSuspend with Unit, and
     * returns Unit rather than the job's result.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        ConfigLoadJob job = (ConfigLoadJob) create((CoroutineScope) p1, (Continuation) p2);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ThemeAttrs.throwIfFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        String configText = this.configText;
        Object result;
        // Any Throwable from parsing, not only parse errors, is turned into a FailureResult, so
        // result is either a StructuredConfigDraft or a failure and this step does not throw.
        try {
            result = ConfigCodec.parseConfigDraft(configText);
        } catch (Throwable t) {
            result = ThemeAttrs.toFailure(t);
        }
        boolean isFailure = result instanceof FailureResult;
        MutableState2 messageState = this.messageState;
        ConfigurationStructuredEditorActivity activity = this.activity;
        if (!isFailure) {
            StructuredConfigDraft draft = (StructuredConfigDraft) result;
            this.configState.setValue(draft);
            ConfigViewModel editorState = this.editorState;
            editorState.hasConfigState.setValue(Boolean.TRUE);
            messageState.setValue(activity.getString(R.string.el_valid_configuration));
        }
        // exceptionOrNull is null for a draft, so only one of the two branches writes
        // messageState; an exception with no message shows its toString instead, for example a
        // bare exception class name.
        Throwable failure = ResultUtil.exceptionOrNull(result);
        if (failure != null) {
            String message = failure.getMessage();
            if (message == null) {
                message = failure.toString();
            }
            messageState.setValue(message);
        }
        // This runs after both branches, so the loading state ends whether parsing succeeded or
        // failed.
        activity.loadingState.setValue(null);
        return Unit.INSTANCE;
    }
}
