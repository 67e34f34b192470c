package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * The file path behind a picked gallery URI: a content URI's MediaStore data column, a file URI's
 * path.
 */
class UriProvider {
    companion object {
        fun getRealPath(context: Context, uri: Uri): String {
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                }
            }
            return uri.path ?: ""
        }
    }
}
