package edu.welvario.bilesa.components.imageSaver

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import android.widget.Toast

import edu.welvario.bilesa.helper.Helper

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImageSaver {

    companion object {
        const val REQUEST_CODE_SAVE = 105

        // The picture waits here while the storage permission is requested.
        private var currentImage: Bitmap? = null

        fun saveImageToGallery(activity: Activity, bitmap: Bitmap) {
            currentImage = bitmap
            // Helper.onRequestPermissionsResult calls saveCurrentImage once it is granted.
            Helper.withWritePermission(activity, REQUEST_CODE_SAVE) { saveCurrentImage(activity) }
        }

        /**
         * Writes the waiting picture as PNG into the shared Pictures folder and hands it to the
         * media scanner, so it shows in the gallery.
         */
        fun saveCurrentImage(activity: Activity) {
            val bitmap = currentImage ?: return
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            storageDir.mkdirs()
            val file = File(storageDir, "Bilesa_$timeStamp.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf("image/png"), null)
            currentImage = null
            Toast.makeText(activity, "Bild in der Galerie gespeichert", Toast.LENGTH_SHORT).show()
        }
    }
}
