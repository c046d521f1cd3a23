/*
 * Packs up to five untyped values and a kind into a deferred no-argument action that invoke
 * dispatches on. Kinds 0 and 1 forward to DNS and multiplexed-socket calls and return their
 * results. The remaining kinds mutate UI state holders, save editor drafts or settings, or start a
 * remote upload, and then return Unit. Because every value is cast at invoke time, the constructor
 * caller must place each value in the slot its kind reads.
 */
package com.CalreZa.KLNEKit.DNS

import app.binding.IntStates
import app.editor.HostDnsEditorDraft
import app.mcp.McpConnection
import app.mcp.McpSettings
import app.ui5.ActivationState
import app.ui5.EditorActionLambda
import app.ui5.RemoteUploadResultAction
import app.util2.McpScreenComponents
import app.util2.RemoteUploader
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R

@Suppress("UNCHECKED_CAST")
internal class KLDNSTaskAction(private val payload: Any?, private val label: Any?, private val session: Any?, private val state: Any?, private val target: Any?, private val kind: Int) : () -> Any? {
	/**
	 * Puts predecessor in session and record in state, matching the casts in kind 0. The argument
	 * order here therefore differs from the slot order.
	 */
	constructor(data: ByteArray, domain: String, record: KLDNSObject, predecessor: String, done: KLDNSQuestion) : this(data, domain, predecessor, record, done, 0)
	/**
	 * Puts endpoint in payload and connection in label, which kind 1 reads back in that order.
	 */
	constructor(connection: KLMultiplexConnection, endpoint: ByteArray, state: kotlin.jvm.internal.u_2, manager: kotlin.jvm.internal.u_2, driver: KLTCPBaseSocket) : this(endpoint, connection, state, manager, driver, 1)
	override fun invoke(): Any? {
		when (kind) {
			0 -> return KLDNSManager.handleQueryResult(payload as ByteArray, label as String, state as KLDNSObject, session as String, target as KLDNSQuestion)
			1 -> return KLMultiplexConnection.sendOnSocket(label as KLMultiplexConnection, payload as ByteArray, session as kotlin.jvm.internal.u_2, state as kotlin.jvm.internal.u_2, target as KLTCPBaseSocket)
			2 -> {
				val onSave = payload as (String?) -> Unit
				val name = label as String
				val typeState = session as u0.v0_2<String>
				val idState = state as u0.v0_2<String>
				val contentState = target as u0.v0_2<String>
				// Builds the draft from the three state values plus name and hands its single-line
				// form to onSave.
				onSave(HostDnsEditorDraft(typeState.value, idState.value, contentState.value, name).toLine())
			}
			3 -> {
				val scope = payload as mi.u_2
				val saving = label as u0.v0_2<Boolean>
				val isDirty = session as t.c_2
				val content = state as () -> Unit
				val onSave = target as t.c_2
				// saving prevents a second launch while the flag is true. It is set before the
				// launch and is not cleared anywhere in this branch.
				if (!saving.value) {
					saving.value = true
					mi.w_2.w(scope, null, null, androidx.lifecycle.k0_2(isDirty, content, onSave, null, 14), 3)
				}
			}
			4 -> {
				val onSave = payload as (String?) -> Unit
				val portText = label as String
				val endpointId = session as u0.v0_2<String?>
				val endpoint = state as McpSettings
				val uiState = target as McpConnection
				// endpointId is cleared before the updated settings, built from endpoint, uiState
				// and portText, are passed to onSave.
				endpointId.value = null
				onSave(McpScreenComponents.updatedSettings(endpoint, uiState, portText))
			}
			5 -> {
				val activity = payload as ConfigurationStructuredEditorActivity
				val scope = label as mi.u_2
				val savedPath = session as u0.v0_2<String?>
				val isSaving = state as u0.v0_2<Boolean?>
				val status = target as u0.v0_2<String?>
				// The path is captured before savedPath is cleared below, so the upload decision
				// still sees it. The status text is set in both cases.
				val finalPath = savedPath.value
				isSaving.value = null
				savedPath.value = null
				status.value = activity.getString(R.string.remote_uploading)
				if (finalPath != null) {
					RemoteUploader.upload(scope, finalPath, EditorActionLambda(activity, 2), EditorActionLambda(activity, 3))
				} else {
					// -1 is Activity.RESULT_OK. With no saved path, the editor closes without
					// uploading.
					activity.setResult(-1)
					activity.finishAfterTransition()
				}
			}
			6 -> {
				val activity = payload as ConfigurationTextEditorActivity
				val scope = label as mi.u_2
				val savedPath = session as u0.v0_2<String?>
				val isSaving = state as u0.v0_2<Boolean?>
				val status = target as u0.d1_2<String?>
				val finalPath = savedPath.value
				isSaving.value = null
				savedPath.value = null
				status.value = activity.getString(R.string.remote_uploading)
				if (finalPath != null) {
					RemoteUploader.upload(scope, finalPath, RemoteUploadResultAction(activity, 0), RemoteUploadResultAction(activity, 1))
				} else {
					activity.setResult(-1)
					activity.finishAfterTransition()
				}
			}
			else -> {
				val capturedText = payload as u0.v0_2<String>
				val hasSavedCapture = label as u0.v0_2<ActivationState>
				val savedCapture = session as u0.v0_2<ActivationState?>
				val openCapture = state as u0.v0_2<Boolean>
				val captureRequestId = target as u0.a1_2
				// Clears the text, copies the current activation state into savedCapture and opens
				// the capture. It then raises captureRequestId by one, so each trigger produces a
				// new value.
				capturedText.value = ""
				savedCapture.value = hasSavedCapture.value
				openCapture.value = true
				IntStates.setIntValue(captureRequestId.g() + 1, captureRequestId)
			}
		}
		// Kinds 2 and above reach this line. Kinds 0 and 1 have already returned their own
		// results.
		return Unit
	}
}
