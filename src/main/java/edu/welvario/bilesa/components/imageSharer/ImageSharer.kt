package edu.welvario.bilesa.components.imageSharer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

class ImageSharer {

    companion object {
        const val REQUEST_CODE_SHARE = 110

        // The picture waits here while the storage permission is requested.
        private var currentImage: Bitmap? = null

        fun shareImage(context: Context, activity: Activity, bitmap: Bitmap) {
            currentImage = bitmap
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Helper.onRequestPermissionsResult calls shareImage(activity) once it is granted.
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_SHARE
                )
            } else {
                shareImage(activity)
            }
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
