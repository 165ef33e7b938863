/*
 * Saves bytes either through MediaStore into the shared Downloads collection or as a plain file in
 * a given folder. The result goes to a callback, and the Downloads variant also returns it.
 * Failures are caught and reported as null instead of being thrown. checkPermissions only checks
 * and requests the storage write permission and does not wait for the user's answer.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

object FileHelper {
    /** Writes the bytes as a new file of the public Downloads folder (API 29+); null on failure. */
    fun saveBytesInDownloadFolder(context: Context, bytes: ByteArray, mime: String, fileName: String, onSaved: (Uri?) -> Unit): Uri? {
        val resolver = context.contentResolver
        // Below Android 10 the Downloads collection is not available, so the result is null
        // without any attempt.
        val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null else try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mime)
            }
            // A null from insert also ends as a null result.
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)?.also { u ->
                try {
                    resolver.openOutputStream(u)!!.use { it.write(bytes) }
                } catch (e: Exception) {
                    // A failed write removes the half-made entry, and the outer catch then turns
                    // the error into null.
                    resolver.delete(u, null, null)
                    throw e
                }
            }
        } catch (e: Exception) {
            null
        }
        // The callback gets the same value that is returned.
        onSaved(uri)
        return uri
    }

    /** True when writing to external storage is granted; otherwise asks for it and returns false. */
    fun checkPermissions(activity: Activity): Boolean {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        // The request is made on the UI thread with request code 1; the user's answer arrives
        // later in the activity's permission result callback.
        activity.runOnUiThread { ActivityCompat.requestPermissions(activity, arrayOf(permission), 1) }
        return false
    }

    /** Writes folder/fileName; without overwrite an existing name gets " (n)" before its extension. */
    fun writeFile(folder: File, bytes: ByteArray, fileName: String, onDone: (File?) -> Unit, overwrite: Boolean) {
        val file = try {
            folder.mkdirs()
            var file = File(folder, fileName)
            // With report.pdf present the loop tries report (1).pdf, then report (2).pdf; a name
            // without a dot gets the suffix at its end, as notes (1).
            var n = 1
            while (!overwrite && file.exists())
                file = File(folder, "${fileName.substringBeforeLast('.')} (${n++})" + (if ('.' in fileName) "." + fileName.substringAfterLast('.') else ""))
            // With overwrite an existing file's content is replaced; any failure to make the
            // folder or write ends in onDone(null).
            file.writeBytes(bytes)
            file
        } catch (e: Exception) {
            null
        }
        onDone(file)
    }
}
