// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import androidx.compose.runtime.MutableState
import app.license.LicenseApiClient
import app.license.LicenseService
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Runs one of four suspending bodies, chosen by kind, as a one-argument coroutine lambda. For
 * kinds 0, 1 and 3, receiver holds the object the body works on. Kind 2 starts with a null
 * receiver and uses it to keep a caught error across a suspension.
 */
class SuspendActionContinuation(
    var receiver: Any?,
    val argument: Any?,
    completion: Continuation<Any?>?,
    val kind: Int,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    /**
     * Resume point: 0 on first entry, 1 after the first suspending call, and 2 only in kind 2
     * after the error-path call; any other value makes invokeSuspend throw IllegalStateException.
     */
    var label: Int = 0

    constructor(argument: n4.x_2, completion: Continuation<Any?>?) : this(null, argument, completion, 2)

    /**
     * Each call yields a fresh instance at label 0 with the same receiver, argument and kind but
     * the new completion, so repeated invocations never share progress. Kind 2 goes through the
     * secondary constructor, and any kind outside 0 to 2 becomes 3.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> SuspendActionContinuation(
                receiver = receiver,
                argument = argument,
                completion = completion as Continuation<Any?>,
                kind = 0,
            )
            1 -> SuspendActionContinuation(
                receiver = receiver,
                argument = argument,
                completion = completion as Continuation<Any?>,
                kind = 1,
            )
            2 -> SuspendActionContinuation(
                argument = argument as n4.x_2,
                completion = completion as Continuation<Any?>,
            )
            else -> SuspendActionContinuation(
                receiver = receiver,
                argument = argument,
                completion = completion as Continuation<Any?>,
                kind = 3,
            )
        }
    }

    override fun invoke(p0: Any?): Any? {
        // Starts the fresh copy with a successful Unit result and returns either
        // COROUTINE_SUSPENDED or the body's final value.
        return (create(p0 as Continuation<*>) as SuspendActionContinuation).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val service = receiver as LicenseService
                        val mail = (argument as MutableState<String>).value.trim()
                        // The label moves to 1 before the checks and the post, so a resumption
                        // after suspension only rethrows a failure and then returns Unit.
                        label = 1
                        // The mail was trimmed above, so a value of only spaces, such as three
                        // blanks, fails here before the repository is read.
                        if (mail.isBlank()) {
                            throw IllegalArgumentException("License mail is blank")
                        }
                        val certificate = service.repository.snapshot().certificate
                        if (certificate.isBlank()) {
                            throw IllegalArgumentException("No license certificate is available")
                        }
                        // The verified proof supplies the id and pass fields sent alongside the
                        // mail.
                        val proof = service.certificateVerifier.verify(certificate)
                        val api = service.apiClient
                        val trimmedMail = mail.trim()
                        // The service's apiClient must be a LicenseApiClient, or this cast throws.
                        val client = api as LicenseApiClient
                        val url = client.endpoints.mailPath
                        val params = mapOf("mail" to trimmedMail, "id" to proof.id, "pass" to proof.pass)
                        // The post's own result is discarded; whether it completes at once or on
                        // resume, the body ends with Unit.
                        if (client.post(url, params, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            1 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val state = receiver as e9.db_2
                        val inputs = l0.g_2(state, 3)
                        val action = a6.u_2(argument as Function3<*, *, *, *>, state, null, 23)
                        label = 1
                        // Kind 1 suspends only if e9.x_2.b returns the suspension marker, and the
                        // value it later resumes with is only checked for failure.
                        if (e9.x_2.b(inputs, action, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            2 -> {
                val store = argument as n4.x_2
                var outcome: Any? = null
                val readError: Throwable
                // At label 2 the earlier local variables are gone, so the caught error is restored
                // from receiver, and the resumed value is the int used to build the error state.
                if (label == 2) {
                    readError = receiver as Throwable
                    outcome = result.getOrThrow()
                } else {
                    if (label == 0) {
                        result.getOrThrow()
                    } else if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // The try covers both the first call to n4.x_2.f and a resumed result at label
                    // 1, so a failure delivered either way reaches the catch.
                    try {
                        if (label == 0) {
                            label = 1
                            outcome = n4.x_2.f(store, true, this)
                            if (outcome === suspended) return suspended
                        } else {
                            outcome = result.getOrThrow()
                        }
                        // A successful read returns the value as n4.z0_2, paired with true.
                        return Pair(outcome as n4.z0_2, true)
                    } catch (e: Throwable) {
                        // A failed read becomes an error state tagged with the current version.
                        val coordinator = store.g()
                        // The error is stored in receiver before the call that may suspend,
                        // because it must be available again at label 2.
                        receiver = e
                        label = 2
                        outcome = coordinator.d(this)
                        if (outcome === suspended) return suspended
                        readError = e
                    }
                }
                // Both paths pair their value with true; if the coordinator call yields 7, the
                // result is Pair(n4.s0_2(e, 7), true).
                return Pair(n4.s0_2(readError, (outcome as Number).toInt()), true)
            }
            else -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val state = receiver as j6.q_2
                        val inputs = s0.h_2(state, 0)
                        val action = q0.e_2(argument as Function3<*, *, *, *>, state, null, 3)
                        label = 1
                        // Kind 3 mirrors kind 1 with other helpers, suspending on
                        // androidx.compose.material3.internal.a_2.a instead of e9.x_2.b.
                        if (androidx.compose.material3.internal.a_2.a(inputs, action, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
        }
    }
}
