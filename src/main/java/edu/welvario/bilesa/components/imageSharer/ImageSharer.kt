package edu.welvario.bilesa.components.imageSharer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment

import androidx.core.content.FileProvider

import edu.welvario.bilesa.helper.Helper

import java.io.File
import java.io.FileOutputStream

class ImageSharer {

    companion object {
        const val REQUEST_CODE_SHARE = 110

        // The picture waits here while the storage permission is requested.
        private var currentImage: Bitmap? = null

        fun shareImage(@Suppress("UNUSED_PARAMETER") context: Context, activity: Activity, bitmap: Bitmap) {
            currentImage = bitmap
            // Helper.onRequestPermissionsResult calls shareImage(activity) once it is granted.
            Helper.withWritePermission(activity, REQUEST_CODE_SHARE) { shareImage(activity) }
        }

        /**
         * Writes the waiting picture under the FileProvider's paths and offers its content URI to
         * the apps that take ACTION_SEND.
         */
        fun shareImage(activity: Activity) {
            val bitmap = currentImage ?: return
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = FileProvider.getUriForFile(activity, "edu.welvario.bilesa.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/png"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            currentImage = null
            activity.startActivity(Intent.createChooser(shareIntent, "Bild teilen"))
        }
    }
}
