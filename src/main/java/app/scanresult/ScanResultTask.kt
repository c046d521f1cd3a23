/*
 * Runs one of several small jobs as a Runnable, chosen by an integer kind fixed at construction.
 * The jobs complete a LoadedState from a finished future or a value, hand a Typeface on, build a
 * barcode scan result Intent with an optional saved frame image, or update a WifiUploadActivity's
 * uploaded files, status message or server state. target and argument are untyped and are cast
 * inside run, so each kind needs the matching types or run throws ClassCastException.
 */
package app.scanresult

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.YuvImage
import android.util.Log
import app.server.ServerState
import app.ui2.NoticeType
import app.ui2.StatusMessage
import app.upload.UploadedFile
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.ResultMetadataType
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutionException

/** Runs the job selected by [kind] on [target] with [argument]. */
class ScanResultTask(
    val target: Any?, val kind: Int, val argument: Any?
) : Runnable {

    /**
     * Builds a kind 0 task, so that run later completes owner from future.
     */
    constructor(owner: LoadedState, future: ListenableFuture<*>, variant: Int) : this(owner, 0, future)

    override fun run() {
        when (kind) {
            // Kind 0: a cancelled future clears inputFuture and cancels the owner without
            // interrupting. Otherwise VpnPrepareDenied.getDone(future) is called; a thrown
            // ExecutionException reaches setException as its cause, and any other Throwable
            // reaches it as itself. The finally block calls set(null) on every path.
            0 -> {
                val targetThread = target as LoadedState
                val future = argument as ListenableFuture<*>
                try {
                    if (future.isCancelled) {
                        targetThread.inputFuture = null
                        targetThread.cancel(false)
                    } else {
                        try {
                            VpnPrepareDenied.getDone(future)
                        } catch (e: ExecutionException) {
                            targetThread.setException(e.cause)
                        } catch (t: Throwable) {
                            targetThread.setException(t)
                        }
                    }
                } finally {
                    targetThread.set(null)
                }
            }

            // Kind 1 completes the owner with argument as its value.
            1 -> (target as LoadedState).set(argument)

            // Kind 2 passes argument, cast to Typeface, to target's i.
            2 -> (target as s3.b_2).i(argument as Typeface)

            3 -> {
                val callback = target as r8.f_2
                val barcodeResult = argument as ve.a_2
                val result = barcodeResult.a
                val manager = callback.b as ve.j
                val activity = manager.a
                var imagePath: String? = null
                // Frame capture runs only when manager.d is true; otherwise imagePath stays null
                // and no image path extra is added.
                if (manager.d) {
                    val sourceData = barcodeResult.b
                    val imageData = sourceData.a
                    val rotation = sourceData.c
                    // imageData.c and imageData.d go to YuvImage as width and height, so this rect
                    // covers the whole frame; sourceData.b is passed as the YUV format.
                    val rect = Rect(0, 0, imageData.c, imageData.d)
                    val yuvImage = YuvImage(imageData.b, sourceData.b, imageData.c, imageData.d, null)
                    val jpegStream = ByteArrayOutputStream()
                    yuvImage.compressToJpeg(rect, 90, jpegStream)
                    val jpeg = jpegStream.toByteArray()
                    val options = BitmapFactory.Options()
                    // Decodes at half width and half height, so a 1920x1080 frame becomes a
                    // 960x540 bitmap.
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
                    // A nonzero rotation is applied by building a rotated copy; at 90 degrees the
                    // 960x540 bitmap becomes 540x960.
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    }
                    // An IOException from creating or writing the temp file is only logged.
                    // imagePath stays null, so the scan result is still delivered without the
                    // image.
                    try {
                        val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fileStream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
                        fileStream.close()
                        imagePath = file.absolutePath
                    } catch (e: IOException) {
                        Log.w("j", "Unable to create temporary file and store bitmap! $e")
                    }
                }
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(524288)
                intent.putExtra("SCAN_RESULT", result.text)
                intent.putExtra("SCAN_RESULT_FORMAT", result.barcodeFormat.toString())
                val rawBytes = result.rawBytes
                // Raw bytes are attached only when they are present and non-empty.
                if (rawBytes != null && rawBytes.isNotEmpty()) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = result.resultMetadata
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[ResultMetadataType.UPC_EAN_EXTENSION]!!.toString()
                        )
                    }
                    // Orientation may be any Number and is sent as an Int.
                    val orientation = metadata[ResultMetadataType.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    val errorCorrectionLevel = metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val segments = metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?
                    if (segments != null) {
                        // Each byte segment gets its own numbered extra starting at 0, so two
                        // segments yield SCAN_RESULT_BYTE_SEGMENTS_0 and
                        // SCAN_RESULT_BYTE_SEGMENTS_1.
                        var index = 0
                        for (segment in segments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$index", segment)
                            index++
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }
                // Sets the result on the activity once the intent is complete, then calls
                // manager.a().
                activity.setResult(-1, intent)
                manager.a()
            }

            // Kind 4 appends the uploaded file's name to the activity's uploadedFiles state and
            // posts a SUCCESS status message naming that file.
            4 -> {
                val activity = target as WifiUploadActivity
                val upload = argument as UploadedFile
                val files = activity.uploadedFiles
                files.value = files.value + upload.name
                val message = activity.statusMessage
                val text = activity.getString(R.string.wifi_uploaded_file, upload.name)
                message.value = StatusMessage(NoticeType.SUCCESS, text, 2.0f)
            }

            else -> {
                // Any kind other than 0 through 4 stores argument as the activity's server state.
                val activity = target as WifiUploadActivity
                activity.serverState.value = argument as ServerState
            }
        }
    }
}
