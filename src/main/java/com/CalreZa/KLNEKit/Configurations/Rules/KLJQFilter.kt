package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.ServiceConfigurationError

class KLJQFilter private constructor(
    val program: String,
    private val compiled: KLJQProgram
) {
    companion object {
        private const val MAXIMUM_OUTPUT_DOCUMENTS = 4096
        private const val MAXIMUM_OUTPUT_BYTES = 4_194_304

        /** Null when the program is empty or does not compile; the failure is
         *  logged and the caller ignores the rule line. */
        fun filterWithProgram(program: String): KLJQFilter? {
            // An empty program compiles to nothing useful, so it is rejected before the compiler
            // runs.
            if (program.isEmpty()) {
                val level = KLLogLevel.Warning
                // Logging needs the warning level to be enabled for the file log and some log
                // section to be on. The message lambda is built only when both hold.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "jq body rewrite program is empty; the line is ignored" }, level)
                }
                return null
            }
            // Nothing is cached here. Every call compiles the program again, against the shared
            // root scope.
            val compiled = try {
                KLJQProgram.compile(program, KLJQRuntime.root)
            } catch (e: Throwable) {
                // Besides exceptions, a failed compile may raise a stack overflow,
                // a linkage error or a service configuration error; anything else
                // propagates.
                if (e is Exception || e is StackOverflowError || e is LinkageError
                    || e is ServiceConfigurationError
                ) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "jq body rewrite program is invalid " +
                                "(${KLLogManager.boundedString(e.message ?: e.javaClass.simpleName, 200)}); " +
                                "the line is ignored raw=${KLLogManager.configSummary(program, 160)}"
                        }, level)
                    }
                    return null
                }
                throw e
            }
            return KLJQFilter(program, compiled)
        }
    }

    /** Returns the filtered body bytes, or null to leave the body untouched: the
     *  body is empty or parses to nothing, the program produced no output, it
     *  raised, or it produced more than [MAXIMUM_OUTPUT_DOCUMENTS] documents or
     *  [MAXIMUM_OUTPUT_BYTES] bytes. A jq program has no single result, so the
     *  stream is rejoined as newline-delimited JSON. Input and output are UTF-8. */
    fun applyToJSONData(data: ByteArray): ByteArray? {
        if (data.isEmpty()) {
            return null
        }
        val documents = StringBuilder()
        var emitted = 0
        var bytes = 0
        try {
            // A body that parses to nothing leaves the body unchanged. It is not treated as an
            // empty result.
            val input = KLJQValue.parse(data.decodeToString()) ?: return null
            compiled.run(input) { output ->
                val text = KLJQValue.dump(output)
                // This counts the UTF-8 size plus one byte for the newline before every document
                // after the first. For example, outputs 1 and 2 count 1 + 2 = 3 bytes, the size of
                // "1\n2".
                bytes += text.encodeToByteArray().size + (if (emitted > 0) 1 else 0)
                // The check runs before appending. So at most 4096 documents are kept, and a total
                // of exactly 4,194,304 bytes is still allowed.
                if (emitted >= MAXIMUM_OUTPUT_DOCUMENTS || bytes > MAXIMUM_OUTPUT_BYTES) {
                    // Throwing from the callback stops the program at once, instead of evaluating
                    // the rest of an unbounded stream.
                    throw KLJQOutputLimitReached()
                }
                if (emitted > 0) documents.append('\n')
                documents.append(text)
                emitted += 1
            }
        } catch (halt: KLJQHalt) {
            // A halt ends the stream; documents emitted before it are kept.
        } catch (reached: KLJQOutputLimitReached) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "jq body rewrite produced more than $MAXIMUM_OUTPUT_DOCUMENTS documents or " +
                        "$MAXIMUM_OUTPUT_BYTES bytes; the body was left alone"
                }, level)
            }
            return null
        } catch (e: Throwable) {
            // Stack overflow, out of memory and linkage errors from a running
            // program leave the body alone like exceptions do; other errors
            // propagate.
            if (e !is Exception && e !is StackOverflowError && e !is OutOfMemoryError && e !is LinkageError) throw e
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "jq body rewrite raised and the body was left alone: " +
                        KLLogManager.boundedString(e.message ?: e.javaClass.simpleName, 200)
                }, level)
            }
            return null
        }
        // No output, even after a halt, returns null. An empty stream must never replace the body
        // with zero bytes.
        return if (emitted == 0) null else documents.toString().encodeToByteArray()
    }

    /** Thrown from the output callback to stop a program past the output limits;
     *  it carries no message and no stack trace. */
    class KLJQOutputLimitReached : RuntimeException(null, null, false, false)
}
