/*
 * Routes every line edit from the structured configuration editor, plus one Tailscale hook,
 * through a single callback whose integer classId picks a branch of invoke. Each line branch reads
 * a StructuredConfigDraft from one state holder and replaces or appends the submitted text in one
 * list field through FormComponents.setOrAppendLine. It writes the copied draft back and then
 * calls handleBackPressed with the remaining states. Branches 1, 3, 4, 6, 8, 10, 12, 14, 17, 21
 * and 23 first run a parser and, on rejection, write a message to a state instead of the draft;
 * every other line branch stores the text unchecked. The first constructor fixes classId at 27 and
 * keeps an activity in lineIndex, which sends invoke to the branch that posts a
 * KLTailscaleProbeResult to the UI thread.
 */
package app.ui

import app.config.StructuredConfigDraft
import app.editor.PolicyErrorResult
import app.editor.SurgeConfigUtils
import app.nav.Navigator
import app.proxy.editor.FormComponents
import app.state.MutableState2
import app.ui3.CollectionUtils
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProbeResult
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyParseException
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R

/**
 * Applies an edited line to one section of the structured configuration editor,
 * or forwards a Tailscale probe result; [classId] selects the action.
 */
class ConfigLineHandler : Function1<Any?, Any> {
    /**
     * Selects the branch of invoke: 0 to 26 each edit one draft field, and any other value, such
     * as the 27 set by the first constructor, takes the Tailscale branch.
     */
    val classId: Int
    /**
     * Supplies localized error strings in branches 4, 14 and 21, is handed to handleBackPressed in
     * every line branch, and is the runOnUiThread target in the Tailscale branch.
     */
    val activity: ConfigurationStructuredEditorActivity
    /**
     * Holds the StructuredConfigDraft in branch 1 and in every unchecked branch; in branches 3, 4,
     * 6, 8, 10, 12, 14, 17, 21 and 23 it receives the validation error text instead.
     */
    val errorState: MutableState2
    /**
     * The counterpart of errorState: it holds the draft in the checked branches from 3 to 23, the
     * error text in branch 1, and is the first argument to handleBackPressed in the unchecked
     * branches.
     */
    val configState: MutableState2
    /**
     * This and editorState, sectionState, sheetState, dialogState and statusState are never read
     * by invoke itself; each is only handed on to handleBackPressed or TailscaleProbeRunnable.
     */
    val draftState: MutableState2
    /**
     * Like navigator, only passed through to handleBackPressed and TailscaleProbeRunnable; invoke
     * never branches on it.
     */
    val enabled: Boolean
    /**
     * Typed Any? because it carries two kinds of value: an Int? row index for branches 0 to 26,
     * cast back with as Int?, or the second activity from the first constructor, cast to
     * ConfigurationStructuredEditorActivity in the Tailscale branch.
     */
    val lineIndex: Any?
    val navigator: Navigator
    val editorState: MutableState2
    val sectionState: MutableState2
    val sheetState: MutableState2
    val dialogState: MutableState2
    val statusState: MutableState2

    /**
     * Builds the Tailscale handler: classId is fixed, so invoke on this instance always takes the
     * else branch, and sourceActivity is stored in lineIndex where that branch expects it. Both
     * activity parameters are kept, one in activity and one in lineIndex.
     */
    constructor(
        activity: ConfigurationStructuredEditorActivity,
        errorState: MutableState2,
        configState: MutableState2,
        draftState: MutableState2,
        enabled: Boolean,
        sourceActivity: ConfigurationStructuredEditorActivity,
        navigator: Navigator,
        editorState: MutableState2,
        sectionState: MutableState2,
        sheetState: MutableState2,
        dialogState: MutableState2,
        statusState: MutableState2
    ) {
        // 27 lies outside 0 to 26, so the when in invoke falls through to else for every call.
        this.classId = 27
        this.activity = activity
        this.errorState = errorState
        this.configState = configState
        this.draftState = draftState
        this.enabled = enabled
        // Storing an activity here is what lets the else branch cast lineIndex to
        // ConfigurationStructuredEditorActivity; an Int stored here would make that cast throw
        // ClassCastException.
        this.lineIndex = sourceActivity
        this.navigator = navigator
        this.editorState = editorState
        this.sectionState = sectionState
        this.sheetState = sheetState
        this.dialogState = dialogState
        this.statusState = statusState
    }

    /**
     * Builds a line handler for the branch given by classId, with lineIndex as the row passed to
     * setOrAppendLine. The three Int-taking constructors fill the same fields and differ only in
     * parameter order. All eight MutableState2 parameters share one type, so a swapped argument
     * still compiles, and a caller must follow the order of the overload it picks.
     */
    constructor(
        lineIndex: Int?,
        activity: ConfigurationStructuredEditorActivity,
        errorState: MutableState2,
        configState: MutableState2,
        draftState: MutableState2,
        editorState: MutableState2,
        sectionState: MutableState2,
        navigator: Navigator,
        enabled: Boolean,
        sheetState: MutableState2,
        dialogState: MutableState2,
        statusState: MutableState2,
        classId: Int
    ) {
        this.classId = classId
        this.lineIndex = lineIndex
        this.activity = activity
        this.errorState = errorState
        this.configState = configState
        this.draftState = draftState
        this.editorState = editorState
        this.sectionState = sectionState
        this.navigator = navigator
        this.enabled = enabled
        this.sheetState = sheetState
        this.dialogState = dialogState
        this.statusState = statusState
    }

    /**
     * Same fields as the constructor above, but with navigator and enabled straight after
     * editorState, then activity and sectionState.
     */
    constructor(
        lineIndex: Int?,
        errorState: MutableState2,
        configState: MutableState2,
        draftState: MutableState2,
        editorState: MutableState2,
        navigator: Navigator,
        enabled: Boolean,
        activity: ConfigurationStructuredEditorActivity,
        sectionState: MutableState2,
        sheetState: MutableState2,
        dialogState: MutableState2,
        statusState: MutableState2,
        classId: Int
    ) {
        this.classId = classId
        this.lineIndex = lineIndex
        this.errorState = errorState
        this.configState = configState
        this.draftState = draftState
        this.editorState = editorState
        this.navigator = navigator
        this.enabled = enabled
        this.activity = activity
        this.sectionState = sectionState
        this.sheetState = sheetState
        this.dialogState = dialogState
        this.statusState = statusState
    }

    /**
     * Same fields again, here with sectionState ahead of navigator and activity after enabled, so
     * only sheetState, dialogState and statusState follow activity.
     */
    constructor(
        lineIndex: Int?,
        errorState: MutableState2,
        configState: MutableState2,
        draftState: MutableState2,
        editorState: MutableState2,
        sectionState: MutableState2,
        navigator: Navigator,
        enabled: Boolean,
        activity: ConfigurationStructuredEditorActivity,
        sheetState: MutableState2,
        dialogState: MutableState2,
        statusState: MutableState2,
        classId: Int
    ) {
        this.classId = classId
        this.lineIndex = lineIndex
        this.errorState = errorState
        this.configState = configState
        this.draftState = draftState
        this.editorState = editorState
        this.sectionState = sectionState
        this.navigator = navigator
        this.enabled = enabled
        this.activity = activity
        this.sheetState = sheetState
        this.dialogState = dialogState
        this.statusState = statusState
    }

    /**
     * Runs once per submitted edit. input must be a String for classId 0 to 26 and a
     * KLTailscaleProbeResult otherwise, or the as cast throws ClassCastException. Every path
     * returns Unit, so results reach the caller only through writes to the states. Parser failures
     * in checked branches are caught and shown, while exceptions from the casts, setOrAppendLine
     * or handleBackPressed propagate out.
     */
    override operator fun invoke(input: Any?): Any {
        // Line branches follow one of two shapes. Unchecked ones write the line into the draft and
        // call handleBackPressed. Checked ones parse first and then either set an error message
        // and stop, or write the line and call handleBackPressed; on failure the draft is left
        // untouched.
        when (this.classId) {
            0 -> {
                // A null index is passed unchanged to setOrAppendLine; no bounds check is made
                // here, so any rule about the index range is setOrAppendLine's.
                val index = this.lineIndex as Int?
                val raw = input as String
                // Both reads of errorState.value happen before the assignment, so the new rules
                // list is built from the current draft, and copy is given only rules.
                this.errorState.value = (this.errorState.value as StructuredConfigDraft).copy(
                    rules = FormComponents.setOrAppendLine(
                        (this.errorState.value as StructuredConfigDraft).rules,
                        raw,
                        index
                    )
                )
                // Called only after the draft has been written, so handleBackPressed runs with the
                // updated draft already in errorState; every line branch passes false as the last
                // argument.
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A rule line is checked by SurgeConfigUtils.validateRuleLine against the draft's
            // ruleProviderRules and validRules. Unlike the other checked branches, the draft lives
            // in errorState here and the message goes to configState.
            1 -> {
                val index = this.lineIndex as Int?
                val state = this.errorState
                val line = input as String
                // runCatching catches any Throwable from the validator, so a rejected line becomes
                // a failed Result instead of escaping invoke.
                val result = runCatching {
                    SurgeConfigUtils.validateRuleLine(
                        line,
                        (state.value as StructuredConfigDraft).ruleProviderRules,
                        (state.value as StructuredConfigDraft).validRules
                    )
                }
                // A null failure is the success signal; the Result value is only read after that
                // check.
                val failure = result.exceptionOrNull()
                val messageState = this.configState
                if (failure == null) {
                    // getOrThrow cannot throw here because failure was null. The validator's
                    // return value, not the typed line, is what gets stored, so its form replaces
                    // the user's text.
                    val validated = result.getOrThrow()
                    state.value = (state.value as StructuredConfigDraft).copy(
                        rules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).rules,
                            validated,
                            index
                        )
                    )
                    // messageState is configState in this branch, so the state that would carry an
                    // error is what is passed in ninth position.
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                } else {
                    // An exception without a message falls back to its toString, so the message
                    // state is never set to null. For example, an IllegalStateException with no
                    // text shows its class name.
                    val message = failure.message
                    messageState.value = message ?: failure.toString()
                }
            }

            // Unchecked rule edit with the same effect as branch 0: the raw text goes into rules
            // as typed.
            2 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    rules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).rules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A rule line is checked by constructing a KLRule. Construction may succeed yet leave
            // rule.error set, and that case is turned into a thrown error so both kinds of
            // rejection end as a failed Result.
            3 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val result = runCatching {
                    val rule = KLRule(line)
                    // error() throws an IllegalStateException whose message is the toString of
                    // rule.error, so that text is what appears in errorState.
                    if (rule.error != null) {
                        error(rule.error!!)
                    }
                    rule
                }
                // From here on, branches that use a Result follow the same split: a non-null
                // failure shows a message, and anything else edits the draft.
                val failure = result.exceptionOrNull()
                // In this and the later checked branches, errorState receives the message and
                // configState holds the draft, the reverse of branch 1.
                val messageState = this.errorState
                if (failure != null) {
                    val message = failure.message
                    messageState.value = message ?: failure.toString()
                } else {
                    // The original line is stored, not any form derived from the KLRule.
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        rules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).rules,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // A body-rewrite line is checked with KLBodyRewrite.parse, which signals rejection by
            // returning null. That is turned into an error carrying the localized
            // el_error_invalid_body_rewrite text, and an exception thrown by parse is caught the
            // same way.
            4 -> {
                val index = this.lineIndex as Int?
                val activity = this.activity
                val line = input as String
                val result = runCatching {
                    KLBodyRewrite.parse(line)
                        ?: error(activity.getString(R.string.el_error_invalid_body_rewrite))
                }
                // A message-less failure falls back to toString, as in branch 1.
                val failure = result.exceptionOrNull()
                val messageState = this.errorState
                if (failure != null) {
                    val message = failure.message
                    messageState.value = message ?: failure.toString()
                } else {
                    // The line is stored as typed in bodyRewriteRules, the same field branch 25
                    // writes without checking.
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        bodyRewriteRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).bodyRewriteRules,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked host edit: the raw text goes into hostRules.
            5 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                this.errorState.value = (this.errorState.value as StructuredConfigDraft).copy(
                    hostRules = FormComponents.setOrAppendLine(
                        (this.errorState.value as StructuredConfigDraft).hostRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A host line is checked by constructing a KLHost, which rejects by throwing. The
            // typed runCatching yields null on success and the exception's message, or its
            // toString, on failure, so a non-null message means the line was refused.
            6 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val message = runCatching<String?> {
                    KLHost(line)
                    null
                }.getOrElse { it.message ?: it.toString() }
                val messageState = this.errorState
                if (message != null) {
                    messageState.value = message
                } else {
                    val state = this.configState
                    // KLHost is built a second time and its toString is stored, so hostRules
                    // receives the parsed object's own rendering rather than the raw input.
                    state.value = (state.value as StructuredConfigDraft).copy(
                        hostRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).hostRules,
                            KLHost(line).toString(),
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked header-rewrite edit: the raw text goes into headerRewriteRules.
            7 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    headerRewriteRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).headerRewriteRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A header rewrite is checked by constructing a KLHeaderRewrite. It is stored as
            // typed, unlike branches 6 and 10, which store toString.
            8 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                // The same null-or-message pattern as branch 6: construction is done only for its
                // exception, and the object is discarded.
                val message = runCatching<String?> {
                    KLHeaderRewrite(line)
                    null
                }.getOrElse { it.message ?: it.toString() }
                val messageState = this.errorState
                if (message != null) {
                    messageState.value = message
                } else {
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        headerRewriteRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).headerRewriteRules,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked URL-rewrite edit: the raw text goes into urlRewriteRules.
            9 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    urlRewriteRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).urlRewriteRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A URL rewrite takes the same path as host branch 6: it is checked by constructing a
            // KLURLRewrite, which throws on rejection.
            10 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val message = runCatching<String?> {
                    KLURLRewrite(line)
                    null
                }.getOrElse { it.message ?: it.toString() }
                val messageState = this.errorState
                if (message != null) {
                    messageState.value = message
                } else {
                    val state = this.configState
                    // As in branch 6, a second KLURLRewrite is built and its toString is what
                    // urlRewriteRules stores.
                    state.value = (state.value as StructuredConfigDraft).copy(
                        urlRewriteRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).urlRewriteRules,
                            KLURLRewrite(line).toString(),
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked mock edit: the raw text goes into mockRules.
            11 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    mockRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).mockRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A mock line is checked by constructing a KLMock and, once accepted, stored as typed.
            12 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val message = runCatching<String?> {
                    KLMock(line)
                    null
                }.getOrElse { it.message ?: it.toString() }
                val messageState = this.errorState
                if (message != null) {
                    messageState.value = message
                } else {
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        mockRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).mockRules,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked script edit: the raw text goes into scripts.
            13 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    scripts = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).scripts,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A script line is split at '=' and parsed with KLSJSScript.parse. Three causes of
            // failure each end in errorState: no '=', parse returning null, or parse throwing.
            14 -> {
                val index = this.lineIndex as Int?
                val activity = this.activity
                val line = input as String
                val result = runCatching {
                    // A script line has the form "name = definition".
                    val separator = line.indexOf('=')
                    // indexOf returns -1 when the character is absent, so any negative value means
                    // there is no '=' and the localized el_error_missing_equals text is thrown.
                    if (separator < 0) {
                        error(activity.getString(R.string.el_error_missing_equals))
                    }
                    // Splitting at the first '=' lets the definition contain further '=' signs: "a
                    // = b=c" gives name "a" and definition "b=c". Both sides are trimmed, so
                    // spaces around '=' do not matter. An empty name, such as the one from "= x",
                    // still reaches parse.
                    val name = line.substring(0, separator).trim()
                    val definition = line.substring(separator + 1).trim()
                    // A null result becomes an error with the localized el_error_invalid_script
                    // text.
                    KLSJSScript.parse(name, definition)
                        ?: error(activity.getString(R.string.el_error_invalid_script))
                }
                val failure = result.exceptionOrNull()
                val messageState = this.errorState
                // On success the whole typed line is stored, not the trimmed name and definition.
                if (failure != null) {
                    val message = failure.message
                    messageState.value = message ?: failure.toString()
                } else {
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        scripts = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).scripts,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked edit of miscLines with the raw text.
            15 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                this.errorState.value = (this.errorState.value as StructuredConfigDraft).copy(
                    miscLines = FormComponents.setOrAppendLine(
                        (this.errorState.value as StructuredConfigDraft).miscLines,
                        line,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // Unchecked SSID-suspend edit: the raw text goes into ssidSuspendRules.
            16 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    ssidSuspendRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).ssidSuspendRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // An SSID-suspend line is checked by constructing a KLSSIDSuspend and stored as typed.
            17 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                // Only a thrown exception counts as rejection here; the constructed object is not
                // inspected further.
                val result = runCatching { KLSSIDSuspend(line) }
                val failure = result.exceptionOrNull()
                val messageState = this.errorState
                if (failure != null) {
                    val message = failure.message
                    messageState.value = message ?: failure.toString()
                } else {
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        ssidSuspendRules = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).ssidSuspendRules,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // listText holds one value rather than a list, so the edit goes through a chain of
            // calls. CollectionUtils.toList runs first, then ProfileRules.joinLines, then
            // setOrAppendLine with the new line, then FormComponents.toNonEmptyLines, and finally
            // CollectionUtils.toStringOrNull, whose result becomes the new listText.
            18 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val state = this.errorState
                // The whole chain is evaluated from the current draft before the single
                // assignment, so the other draft fields are read only once.
                state.value = (state.value as StructuredConfigDraft).copy(
                    listText = CollectionUtils.toStringOrNull(
                        FormComponents.toNonEmptyLines(
                            FormComponents.setOrAppendLine(
                                ProfileRules.joinLines(
                                    CollectionUtils.toList(
                                        (state.value as StructuredConfigDraft).listText
                                    )
                                ), line, index
                            )
                        )
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // Unchecked policy edit: the raw text goes into policies; branch 20 has an identical
            // body.
            19 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    policies = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).policies,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // Identical to branch 19.
            20 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    policies = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).policies,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A policy line is trimmed before KLPolicy parses it, and the trimmed text is what
            // gets stored, so "  x  " is saved as "x".
            21 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                // This catches Exception rather than the Throwable that runCatching catches
                // elsewhere, so an Error thrown by KLPolicy leaves invoke.
                val policyError = try {
                    KLPolicy(line.trim())
                    null
                } catch (e: Exception) {
                    // Only a parse error carries a message worth showing.
                    val parseError = e as? KLPolicyParseException
                    // A PolicyErrorResult is created for every failure, so a non-null policyError
                    // marks failure even when its message is null. A parse message of only spaces
                    // trims to empty and becomes null, and any exception other than
                    // KLPolicyParseException also gives null.
                    PolicyErrorResult(
                        parseError?.message?.trim()?.takeIf { !it.isEmpty() }
                    )
                }
                val activity = this.activity
                val messageState = this.errorState
                // A null message falls back to the localized ef_policy_illegal_policy string, so a
                // failure always shows some text.
                if (policyError != null) {
                    messageState.value =
                        policyError.message ?: activity.getString(R.string.ef_policy_illegal_policy)
                } else {
                    val state = this.configState
                    // The stored value is line.trim(), recomputed from the same input that was
                    // parsed.
                    state.value = (state.value as StructuredConfigDraft).copy(
                        policies = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).policies,
                            line.trim(),
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked policy-group edit: the raw text goes into policyGroups.
            22 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    policyGroups = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).policyGroups,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // A policy group is checked by constructing a KLPolicyGroup and, once accepted, stored
            // as typed.
            23 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                // A thrown exception's message, or its toString, marks rejection; a null result
                // marks acceptance.
                val message = runCatching<String?> {
                    KLPolicyGroup(line)
                    null
                }.getOrElse { it.message ?: it.toString() }
                val messageState = this.errorState
                if (message != null) {
                    messageState.value = message
                } else {
                    val state = this.configState
                    state.value = (state.value as StructuredConfigDraft).copy(
                        policyGroups = FormComponents.setOrAppendLine(
                            (state.value as StructuredConfigDraft).policyGroups,
                            line,
                            index
                        )
                    )
                    handleBackPressed(
                        this.draftState,
                        this.editorState,
                        this.sectionState,
                        this.navigator,
                        this.enabled,
                        this.activity,
                        this.sheetState,
                        this.dialogState,
                        messageState,
                        this.statusState,
                        false
                    )
                }
            }

            // Unchecked edit of proxyProviderRules; no checked branch writes this field.
            24 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    proxyProviderRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).proxyProviderRules,
                        line,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // Unchecked body-rewrite edit; branch 4 writes the same field after checking with
            // KLBodyRewrite.parse.
            25 -> {
                val index = this.lineIndex as Int?
                val raw = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    bodyRewriteRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).bodyRewriteRules,
                        raw,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            // Unchecked rule-provider edit; the ruleProviderRules written here are what branch 1
            // hands to validateRuleLine.
            26 -> {
                val index = this.lineIndex as Int?
                val line = input as String
                val state = this.errorState
                state.value = (state.value as StructuredConfigDraft).copy(
                    ruleProviderRules = FormComponents.setOrAppendLine(
                        (state.value as StructuredConfigDraft).ruleProviderRules,
                        line,
                        index
                    )
                )
                handleBackPressed(
                    this.configState,
                    this.draftState,
                    this.editorState,
                    this.navigator,
                    this.enabled,
                    this.activity,
                    this.sectionState,
                    this.sheetState,
                    this.dialogState,
                    this.statusState,
                    false
                )
            }

            else -> {
                // Tailscale probe finished: hand the result to the UI thread.
                val sourceActivity = this.lineIndex as ConfigurationStructuredEditorActivity
                // No draft is touched in this branch. Activity.runOnUiThread runs the runnable at
                // once when the caller is already on the UI thread and otherwise queues it, so
                // invoke may return before the result is handled.
                val result = input as KLTailscaleProbeResult
                val activity = this.activity
                // Both activity and sourceActivity are passed on, along with every state, enabled
                // and navigator, so the runnable receives the same set of values the line branches
                // use.
                activity.runOnUiThread(
                    TailscaleProbeRunnable(
                        activity,
                        result,
                        this.errorState,
                        this.configState,
                        this.draftState,
                        this.enabled,
                        sourceActivity,
                        this.navigator,
                        this.editorState,
                        this.sectionState,
                        this.sheetState,
                        this.dialogState,
                        this.statusState
                    )
                )
            }
        }
        // Returning Unit satisfies the Function1<Any?, Any> signature; callers get no status from
        // the return value.
        return Unit
    }
}
