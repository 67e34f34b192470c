/*
 * Launches the camera or a gallery picker for an activity result and turns the returned image into
 * an upright bitmap, which gallery images also get resized to a limited width. Both launch paths
 * first measure free system memory and refuse to start when it is 256 MB or less. The camera path
 * writes to a fresh file whose path is kept in companion state and in shared preferences. The
 * caller must pass the activity result to getImage, which picks a branch by request code, rejects
 * files too large for the measured memory, decodes them, then applies the EXIF rotation. All state
 * lives in the companion object, so every caller in the process shares it.
 */
package edu.welvario.bilesa.components.imageProvider

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.settings.Settings
import edu.welvario.bilesa.components.settings.data.SettingsType

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

import me.echodev.resizer.Resizer

import unnamed.UriProvider

/**
 * Has no instance state; every member sits in the companion object and is used without creating an
 * instance.
 */
class ImageProvider {

    companion object {
        /**
         * getImage switches on these request codes, so they must differ from any other request
         * code the same activity uses.
         */
        const val REQUEST_CODE_CAMERA = 0
        const val REQUEST_CODE_GALLERY = 1
        /**
         * Free memory from the last measurement, written only by getMemorySizeInBytes; zero means
         * nothing has been measured yet in this process.
         */
        private var AVAILABLE_RAM_IN_BYTES: Long = 0

        const val MAX_HEIGHT = 1080
        /**
         * Both launch paths compare with <=, so exactly 256 MB of free memory is also refused.
         */
        const val MIN_REQUIRED_RAM = 268435456 // 256 MB

        private var mCurrentPhotoPath = ""
        private const val SHARED_PREFS = "sharedPrefs"
        private const val PHOTO_PATH = "cameraPhotoPath"
        /**
         * Decode options shared by every decode here; getImage sets inScaled to false so a file
         * keeps its pixel size and is not scaled for screen density.
         */
        private var bitmapOptions = BitmapFactory.Options()

        private fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // createTempFile adds a generated part after this prefix, so two captures within the
            // same second still get different files.
            val imageFileName = "JPEG_" + timeStamp + "_"
            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
            )
            // The path is kept so getImage can read the file after the camera activity returns.
            // Only the most recent capture is tracked. The preferences keep it too, as the process
            // may be killed while the camera app is open.
            mCurrentPhotoPath = image.absolutePath
            context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(PHOTO_PATH, mCurrentPhotoPath).apply()
            return image
        }

        private fun lastCreatedImagePath(): String {
            return mCurrentPhotoPath
        }

        fun takePictureFromCamera(activity: Activity) {
            // Measuring here also stores the value that getImage later compares the photo's file
            // size against.
            if (getMemorySizeInBytes(activity) <= MIN_REQUIRED_RAM) {
                Toast.makeText(activity, "Zu wenig Speicher vorhanden. Bitte App-Testbilder verwenden.", Toast.LENGTH_LONG)
                    .show()
            } else {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                    // Create the File where the photo should go
                    val photoFile: File = createImageFile(activity)

                    // The authority string must match the app's FileProvider; the resulting
                    // content URI lets the camera app write into the app-specific pictures
                    // directory.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        activity,
                        "edu.welvario.bilesa.fileprovider", photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The photo is written to the EXTRA_OUTPUT file rather than returned in the
                    // intent, which is why the camera branch of getImage reads only the stored
                    // path.
                    activity.startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA)
                }
            }
        }

        const val MY_PERMISSIONS_REQUEST = 101

        fun takePictureFromGallery(activity: Activity) {
            // Without read permission this call only requests the permissions and returns; the
            // picker opens on a later call made after they are granted.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST
                )
            }else{
                takePictureFromGalleryIntern(activity)
            }
        }

        private fun takePictureFromGalleryIntern(activity: Activity){
            val getIntent = Intent(Intent.ACTION_GET_CONTENT)
            getIntent.type = "image/*"
            // The chooser offers ACTION_GET_CONTENT for any image type, plus ACTION_PICK over
            // external media as an extra initial choice; either one returns a content URI in the
            // result's data.
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            val chooserIntent = Intent.createChooser(getIntent, "Ordnerauswahl")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
            // The intents are built before the memory check, but they are launched only when more
            // than MIN_REQUIRED_RAM is free.
            if (getMemorySizeInBytes(activity) <= MIN_REQUIRED_RAM) {
                Toast.makeText(activity, "Zu wenig Speicher vorhanden. Bitte App-Testbilder verwenden.", Toast.LENGTH_LONG)
                    .show()
            } else {
                activity.startActivityForResult(chooserIntent, REQUEST_CODE_GALLERY)
            }
        }

        private fun getMemorySizeInBytes(context: Context): Long {
            // availMem is the system-wide free memory at the moment of the call, not the app's
            // heap limit, so repeated calls return different values.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            AVAILABLE_RAM_IN_BYTES = mi.availMem
            return AVAILABLE_RAM_IN_BYTES
        }

        fun getImage(context: Context, requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?): Bitmap? {
            bitmapOptions.inScaled = false
            // A process restarted while the camera or gallery was open has lost the measurement.
            if (AVAILABLE_RAM_IN_BYTES == 0L) getMemorySizeInBytes(context)
            when (requestCode) {
                REQUEST_CODE_CAMERA ->
                    if (resultCode == Activity.RESULT_OK) {
                        // The in-memory path is empty after a restart of the process, so it is
                        // taken from preferences instead; a missing key yields an empty string.
                        if (mCurrentPhotoPath.isEmpty()) mCurrentPhotoPath =
                            context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString(PHOTO_PATH, "")!!
                        // The orientation is read from the file's EXIF data, since the pixels may
                        // be stored unrotated with the turn recorded only there; undefined or
                        // normal values keep the bitmap as decoded.
                        val ei = ExifInterface(lastCreatedImagePath())
                        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                        val file = File(lastCreatedImagePath())
                        // AVAILABLE_RAM_IN_BYTES holds the free memory measured when the camera or
                        // gallery was launched (after a restart of the process: now). The file must be
                        // under half of it. For example, with 400 MB free, a 200 MB file is rejected
                        // because 200 * 2 >= 400.
                        if (file.length() * 2 >= AVAILABLE_RAM_IN_BYTES) {
                            Toast.makeText(context, "Bild zu groß. Bitte App-Testbilder verwenden.", Toast.LENGTH_LONG)
                                .show()
                            return null
                        }
                        val bitmap = BitmapFactory.decodeFile(file.absolutePath, bitmapOptions)

                        // Camera images are rotated here but, unlike gallery images, are not
                        // passed through resizeBitmap.
                        return when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270f)
                            else -> bitmap
                        }
                    }
                REQUEST_CODE_GALLERY ->
                    if (resultCode == Activity.RESULT_OK) {
                        // A result without a data URI shows a toast and returns null; run lets the
                        // toast and the null form one expression after the elvis operator.
                        val selectedImageUri: Uri = imageReturnedIntent!!.data
                            ?: return run{
                                Toast.makeText(
                                    context.applicationContext,
                                    R.string.image_not_found, Toast.LENGTH_LONG
                                )
                                    .show()
                                null
                            }

                        // The content URI is turned into a file path so that the size check, the
                        // decoding and the EXIF read can all work on a File. Storing the path in
                        // mCurrentPhotoPath is what makes lastCreatedImagePath return this gallery
                        // file below.
                        val file = File(UriProvider.getRealPath(context, selectedImageUri))
                        mCurrentPhotoPath = file.absolutePath

                        if (file.length() * 2 >= AVAILABLE_RAM_IN_BYTES) {
                            Toast.makeText(context, "Bild zu groß. Bitte App-Testbilder verwenden", Toast.LENGTH_LONG)
                                .show()
                            return null
                        }
                        // decodeFile can yield null; both rotateImage and resizeBitmap return null
                        // for a null bitmap, so the branch then returns null.
                        var bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, bitmapOptions)
                        val ei = ExifInterface(lastCreatedImagePath())
                        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                        bitmap = when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270f)
                            else -> bitmap
                        }

                        return resizeBitmap(bitmap, context)

                    }
            }

            return null
        }


        /**
         * Rotating by 90 or 270 degrees swaps the dimensions, so 4000x3000 becomes 3000x4000. A
         * same-size scaled copy is made first, and the filtered rotated bitmap is built from that
         * copy.
         */
        private fun rotateImage(bitmap: Bitmap?, degree: Float): Bitmap? {
            if (bitmap == null) return null
            val w = bitmap.width
            val h = bitmap.height

            val mtx = Matrix()
            mtx.postRotate(degree)
            val tmp = Bitmap.createScaledBitmap(bitmap, w, h, true)
            return Bitmap.createBitmap(tmp, 0, 0, tmp.width, tmp.height, mtx, true)
        }

        /**
         * Returns a bitmap with an even width. An image narrower than maxSize whose width is
         * already even is returned unchanged. A wider image is scaled only while maxSize is below
         * the resource maximum. The ratio is the smaller of the width and height limits: 4000x3000
         * with maxSize 1920 gives min(0.48, 0.36) = 0.36, so the result is 1440x1080.
         */
        fun resizeBitmap(bitmap: Bitmap?, context: Context): Bitmap?{
            if (bitmap == null) return null
            val maxSize: Int = Settings(context).getInt(SettingsType.MaxImageSize)
            val ratio = min(
                maxSize.toFloat() / bitmap.width,
                MAX_HEIGHT.toFloat() / bitmap.height
            )
            if(bitmap.width < maxSize && bitmap.width.rem(2) == 0 ) return bitmap

            var height = bitmap.height
            var width = bitmap.width

            if (bitmap.width > maxSize && maxSize < context.resources.getInteger(R.integer.maxImageSizeMax)) {
                width = (bitmap.width * ratio).toInt()
                height = (bitmap.height * ratio).toInt()
            }
            //den letzten width pixel löschen, weil wir ein Bild mit gerader Breite brauchen
            if (width.rem(2) != 0) {
                width -= 1
                // An unscaled image is cropped by its last column; a scaled one is scaled to it.
                if (height == bitmap.height) return Bitmap.createBitmap(bitmap, 0, 0, width, height)
            }

            // This is reached after scaling, or when an even width is not below maxSize; for
            // example, an unscaled 1920-wide image with maxSize 1920 is copied at the same size
            // without filtering.
            return Bitmap.createScaledBitmap(bitmap, width, height, false)
        }

        /**
         * Uses the same MaxImageSize setting as the Bitmap overload. Above the resource maximum
         * the file is decoded at full size; otherwise Resizer produces the bitmap, with the
         * setting as its target length.
         */
        @Throws(IOException::class)
        private fun resizeBitmap(imageFile: File?, context: Context): Bitmap? {

            if (imageFile == null) return null

            val maxSize: Int = Settings(context).getInt(SettingsType.MaxImageSize)

            //Bild wird nicht verkleinert
            if(maxSize > context.resources.getInteger(R.integer.maxImageSizeMax)) {
                return BitmapFactory.decodeFile(imageFile.absolutePath, bitmapOptions)
            }

            val builder: Resizer = Resizer(context)
                .setTargetLength(Settings(context).getInt(SettingsType.MaxImageSize))
                .setSourceImage(imageFile)
            return builder.resizedBitmap
        }
    }
}
