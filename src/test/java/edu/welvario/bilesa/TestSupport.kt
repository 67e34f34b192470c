/*
 * Shared helpers for the Robolectric tests: they start and settle MainActivity, drive its
 * image-source dialog and filter menu, and read private fields by reflection. openFilterScreen and
 * returnResult together replay a start-for-result round trip. The first builds the screen from the
 * intent MainActivity recorded, and the second hands that screen's result back. Other helpers
 * build one- and two-finger touch events, set the free memory the system reports, clear
 * FileProvider's static root cache and copy out a bitmap's pixels.
 */
package edu.welvario.bilesa

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.ui.screens.home.ImageViewer
import edu.welvario.bilesa.ui.screens.home.MainActivity
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs the main looper until pending frames, animations and delayed posts are done. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

fun startMain(): MainActivity {
    // setup() runs create, start and resume; settle() then runs what those steps posted.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    return main
}

fun setFreeMemory(context: Context, bytes: Long) {
    val info = ActivityManager.MemoryInfo()
    // Only availMem is set, and later MemoryInfo queries on the same ActivityManager report it.
    info.availMem = bytes
    shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(info)
}

/**
 * Looks the field up on the class and then on each superclass, so inherited private fields are
 * found; if none declares it, NoSuchFieldException names it. The cast is unchecked, so a wrong T
 * fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> field(owner: Any, name: String): T {
    var type: Class<*>? = owner.javaClass
    while (type != null) {
        try {
            return type.getDeclaredField(name).also { it.isAccessible = true }.get(owner) as T
        } catch (e: NoSuchFieldException) {
            type = type.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/**
 * Reads MainActivity's private imageViewer by name, so renaming that field breaks these helpers.
 */
fun viewer(main: MainActivity): ImageViewer = field(main, "imageViewer")

fun filterImage(main: MainActivity): FilterImage = viewer(main).getFilterImage()

/** The filter that FilterImage's GPUImage holds. */
fun gpuFilter(main: MainActivity): GPUImageFilter = field(field<GPUImage>(filterImage(main), "gpuImage"), "filter")

fun chooseImageSource(main: MainActivity, which: Int) {
    // The floating button opens the dialog; which is the row position in its list.
    main.findViewById<android.view.View>(R.id.floating_action_button).performClick()
    settle()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.listView.performItemClick(null, which, which.toLong())
    settle()
}

fun selectFilterItem(main: MainActivity, itemId: Int) {
    // performIdentifierAction runs the item's action as if the user had chosen it.
    main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(itemId, 0)
    settle()
}

/** Opens a filter screen from the sheet as MainActivity starts it, and returns the screen. */
fun <T : Activity> openFilterScreen(main: MainActivity, itemId: Int, screen: Class<T>): Pair<T, Intent> {
    selectFilterItem(main, itemId)
    // Each call consumes one recorded start; the screen is built with that same intent so it
    // receives MainActivity's extras.
    val started = shadowOf(main).nextStartedActivityForResult
    val activity = Robolectric.buildActivity(screen, started.intent).setup().get()
    settle()
    return Pair(activity, started.intent)
}

/** Hands the screen's result back to MainActivity, as the system does when the screen finishes. */
fun returnResult(main: MainActivity, screen: Activity, request: Intent) {
    // request must be the intent from openFilterScreen, so the result matches the request code the
    // screen was started with.
    shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    settle()
}

/**
 * A single pointer at (x, y), with down time and event time now and no meta state.
 */
fun touch(action: Int, x: Float, y: Float): MotionEvent =
    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)

fun twoFingers(action: Int, x0: Float, y0: Float, x1: Float, y1: Float): MotionEvent {
    // The pointers get ids 0 and 1; action must carry the pointer index for ACTION_POINTER_DOWN or
    // ACTION_POINTER_UP.
    val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = arrayOf(
        MotionEvent.PointerCoords().apply { x = x0; y = y0 },
        MotionEvent.PointerCoords().apply { x = x1; y = y1 })
    val now = SystemClock.uptimeMillis()
    return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}

/** FileProvider keeps its roots in a static cache; each test has its own storage folders. */
fun resetFileProvider() {
    // sCache is private and static; clearing it makes the next lookup build its roots from the
    // current test's folders.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").also { it.isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

fun pixelsOf(bitmap: Bitmap): IntArray {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Pixels are copied row by row with stride width, so pixel (x, y) sits at y × width + x.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return pixels
}
