/*
 * Runs the main screen under Robolectric and checks it through what it shows: the bitmap in the
 * zoomable view, menu and sheet positions, popups, toasts and the intents it starts. Image sources
 * are driven by faked answers: a written JPEG with an EXIF orientation comes back as a gallery or
 * camera result, and permission grants go straight into onRequestPermissionsResult. Several tests
 * reach private or static state by reflection, so they depend on those field names. The touch
 * tests dispatch MotionEvents at coordinates computed from the laid-out views.
 */
package edu.welvario.bilesa

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import edu.welvario.bilesa.components.imageProvider.ImageProvider
import edu.welvario.bilesa.components.settings.Settings
import edu.welvario.bilesa.components.settings.data.SettingsType
import edu.welvario.bilesa.components.testImages.TestImage
import edu.welvario.bilesa.ui.screens.home.MainActivity
import edu.welvario.bilesa.ui.screens.impressum.BildquellenActivity
import edu.welvario.bilesa.ui.screens.impressum.ImprintActivity
import edu.welvario.bilesa.ui.views.PixelGridView
import edu.welvario.bilesa.ui.views.PixelView
import edu.welvario.bilesa.ui.views.ZoomableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * inScaled = false decodes resources at their stored size, so the pixel colours come from the
     * files rather than from a density-scaled copy.
     */
    private val options = BitmapFactory.Options().apply { inScaled = false }

    /**
     * Pixel (0, 0) of each test image, in the order of getTestImageIdArray; the popup test relies
     * on index 7 matching adapter position 7.
     */
    private fun testImageColors(main: MainActivity) =
        TestImage.getTestImageIdArray().map { BitmapFactory.decodeResource(main.resources, it, options).getPixel(0, 0) }

    /**
     * The cast to BitmapDrawable fails the test if the view holds any other kind of drawable.
     */
    private fun shown(main: MainActivity): Bitmap =
        ((main.findViewById<ZoomableImageView>(R.id.zoomableImageView).drawable) as android.graphics.drawable.BitmapDrawable).bitmap

    /**
     * Writes a solid blue JPEG of the given size and sets its EXIF orientation tag afterwards, so
     * a correct reader must swap width and height for 90 or 270 degrees.
     */
    private fun writeJpeg(file: File, width: Int, height: Int, orientation: Int) {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val exif = ExifInterface(file.absolutePath)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        exif.saveAttributes()
    }

    @Test
    fun startShowsATestImageWithTheLoadMenuAtItsEndAndTheSheetHidden() {
        val main = startMain()
        // Pixel (5, 5) of the start image must equal pixel (0, 0) of one of the test images. The
        // load menu must rest at its end (target 1), and the filter sheet must be hidden.
        assertTrue(shown(main).getPixel(5, 5) in testImageColors(main))
        assertEquals(1f, main.findViewById<MotionLayout>(R.id.motion_layout_load_image).targetPosition)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN,
            BottomSheetBehavior.from(main.findViewById<NavigationView>(R.id.navigationView)).state)
    }

    @Test
    fun testImagePopupListsTheImagesAndATapShowsOneAndClosesIt() {
        val main = startMain()
        // Source 0 opens the test image popup, held in MainActivity's private popupWindow.
        chooseImageSource(main, 0)
        val popup: PopupWindow = field(main, "popupWindow")
        assertTrue(popup.isShowing)
        val list = popup.contentView.findViewById<RecyclerView>(R.id.mRecyclerView)
        val adapter = list.adapter!!
        // There are 19 test images. Binding position 7 gives the card titled Place_to_be, and
        // tapping its image closes the popup and shows that image.
        assertEquals(19, adapter.itemCount)
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 7)
        assertEquals("Place_to_be", holder.itemView.findViewById<TextView>(R.id.cardText).text)
        holder.itemView.findViewById<ImageView>(R.id.cardImage).performClick()
        settle()
        assertFalse(popup.isShowing)
        assertEquals(testImageColors(main)[7], shown(main).getPixel(5, 5))

        chooseImageSource(main, 0)
        val second: PopupWindow = field(main, "popupWindow")
        // Back closes an open popup instead of finishing the activity.
        main.onBackPressed()
        assertFalse(second.isShowing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun galleryPickIsReadBackRotatedByItsExif() {
        val main = startMain()
        // 1L shl 30 is 1 GiB of free memory, well above the 1 MiB that the camera test shows is
        // refused.
        setFreeMemory(main, 1L shl 30)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        chooseImageSource(main, 1)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ImageProvider.REQUEST_CODE_GALLERY, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)

        val picked = File(main.cacheDir, "picked.jpg")
        writeJpeg(picked, 60, 40, ExifInterface.ORIENTATION_ROTATE_90)
        // The 60 by 40 picture tagged ROTATE_90 must come back as 40 by 60, both on screen and in
        // originalPicWithColor.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle()
        assertEquals(40, shown(main).width)
        assertEquals(60, shown(main).height)
        assertEquals(40, main.originalPicWithColor.width)
    }

    @Test
    fun cameraPictureIsReadBackRotatedAndLowMemoryShowsTheToast() {
        resetFileProvider()
        val main = startMain()
        // A fake camera activity answers ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent can resolve.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(main.packageManager).addActivityIfNotPresent(camera)
        shadowOf(main.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        // 1L shl 20 is only 1 MiB, so the low-memory toast appears and no camera is started.
        setFreeMemory(main, 1L shl 20)
        chooseImageSource(main, 2)
        assertEquals("Zu wenig Speicher vorhanden. Bitte App-Testbilder verwenden.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        setFreeMemory(main, 1L shl 30)
        chooseImageSource(main, 2)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ImageProvider.REQUEST_CODE_CAMERA, started.requestCode)
        // the process is killed while the camera app is open
        listOf("mCurrentPhotoPath" to "", "AVAILABLE_RAM_IN_BYTES" to 0L).forEach { (name, value) ->
            ImageProvider::class.java.getDeclaredField(name).also { it.isAccessible = true }.set(null, value)
        }
        // The camera gets a FileProvider content URI. The single file created in the app's
        // external Pictures folder is its target and is written here as a camera would write it.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("edu.welvario.bilesa.fileprovider", output.authority)
        val photo = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // The 80 by 30 picture tagged ROTATE_270 must be shown as 30 by 80, even though the static
        // path and RAM value were cleared above.
        writeJpeg(photo, 80, 30, ExifInterface.ORIENTATION_ROTATE_270)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(30, shown(main).width)
        assertEquals(80, shown(main).height)
    }

    @Test
    fun saveAsksForStorageThenWritesThePictureToTheGallery() {
        val main = startMain()
        // Save first only asks for permission under request code 105, and nothing reaches the
        // shared Pictures folder yet.
        main.findViewById<BottomAppBar>(R.id.bottomAppBar).menu.performIdentifierAction(R.id.save, 0)
        assertEquals(105, shadowOf(main).lastRequestedPermission.requestCode)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        assertTrue(pictures.listFiles().isNullOrEmpty())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is passed by hand instead of through the system dialog. PNG is lossless, so
        // the saved pixel (3, 3) equals the original exactly.
        main.onRequestPermissionsResult(105, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val saved = BitmapFactory.decodeFile(pictures.listFiles()!!.single().absolutePath)
        assertEquals(main.originalPicWithColor.width, saved.width)
        assertEquals(main.originalPicWithColor.getPixel(3, 3), saved.getPixel(3, 3))
        assertEquals("Bild in der Galerie gespeichert", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareAsksForStorageThenOffersTheFileThroughAChooser() {
        resetFileProvider()
        val main = startMain()
        main.findViewById<BottomAppBar>(R.id.bottomAppBar).menu.performIdentifierAction(R.id.share, 0)
        assertEquals(110, shadowOf(main).lastRequestedPermission.requestCode)
        // Cleared so that nextStartedActivity returns the chooser started after the grant.
        shadowOf(main).clearNextStartedActivities()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(110, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and its stream URI is opened
        // through the content resolver to compare the shared pixels.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("edu.welvario.bilesa.fileprovider", uri.authority)
        val shared = main.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(main.originalPicWithColor.getPixel(3, 3), shared.getPixel(3, 3))
    }

    @Test
    fun settingsPopupStoresAnEvenSizeThatTheNextResizeUses() {
        val main = startMain()
        main.findViewById<BottomAppBar>(R.id.bottomAppBar).menu.performIdentifierAction(R.id.settings, 0)
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        val seekBar = dialog.findViewById<SeekBar>(R.id.seekBar)
        val text = dialog.findViewById<TextView>(R.id.text)
        // The slider starts at 1080. Progress 101 shows 302 and stores it at once, without any
        // confirm step.
        assertEquals("Maximale Bildbreite: 1080", text.text.toString())
        seekBar.progress = 101
        assertEquals("Maximale Bildbreite: 302", text.text.toString())
        assertEquals(302, Settings(main).getInt(SettingsType.MaxImageSize))
        // Resizing caps the width at 302 and keeps the aspect ratio: 1000 by 500 becomes 302 by
        // 500 × 302 / 1000 = 151.
        val resized = ImageProvider.resizeBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), main)!!
        assertEquals(302, resized.width)
        assertEquals(151, resized.height)

        // The slider's maximum stands for no limit.
        seekBar.progress = seekBar.max
        assertEquals("Maximale Bildbreite: unbegrenzt", text.text.toString())
    }

    @Test
    fun filterSheetOpensFromTheBarTheScrimHidesItAndResetRestoresTheOriginal() {
        val main = startMain()
        val sheet = BottomSheetBehavior.from(main.findViewById<NavigationView>(R.id.navigationView))
        // The bar's single ImageButton child opens the filter sheet, and a click on the scrim
        // hides it again.
        val bar = main.findViewById<BottomAppBar>(R.id.bottomAppBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        main.findViewById<FrameLayout>(R.id.scrim).performClick()
        settle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)

        val original = main.originalPicWithColor.getPixel(10, 10)
        selectFilterItem(main, R.id.komplexeZahlen)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // A complex result with p1 0.5 and p2 1 is fed in under result code 1, which the main
        // screen takes and applies, turning pixel (0, 0) black.
        shadowOf(main).receiveResult(request, 1, Intent().putExtra("ComplexJsonData", "{\"factor1\":0.5,\"factor2\":1}"))
        settle()
        assertEquals(Color.BLACK, shown(main).getPixel(0, 0))
        // Reset brings back the original pixel and hides the toggle.
        selectFilterItem(main, R.id.resetPicture)
        assertEquals(original, shown(main).getPixel(0, 0))
        assertEquals(View.INVISIBLE, main.findViewById<ToggleButton>(R.id.toggle).visibility)
    }

    @Test
    fun toggleSwitchesOriginalAndFilteredAndComplexToggleTheUnitCircle() {
        val main = startMain()
        val original = main.originalPicWithColor.getPixel(0, 0)
        selectFilterItem(main, R.id.komplexeZahlen)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(request, 1, Intent().putExtra("ComplexJsonData", "{\"factor1\":0.5,\"factor2\":1}"))
        settle()
        val toggle = main.findViewById<ToggleButton>(R.id.toggle)
        val complex = main.findViewById<ToggleButton>(R.id.toggle_complex)
        assertEquals(View.VISIBLE, complex.visibility)
        // The centre is fixed before toggling, and the unit circle is off by default.
        val center = Pair(shown(main).width / 2, shown(main).height / 2)
        assertNotEquals(Color.RED, shown(main).getPixel(center.first, center.second))

        // Checking toggle shows the original picture and unchecking it shows the filtered one;
        // toggle_complex paints the centre red while checked.
        toggle.isChecked = true
        assertEquals(original, shown(main).getPixel(0, 0))
        toggle.isChecked = false
        assertEquals(Color.BLACK, shown(main).getPixel(0, 0))

        complex.isChecked = true
        assertEquals(Color.RED, shown(main).getPixel(center.first, center.second))
        complex.isChecked = false
        assertNotEquals(Color.RED, shown(main).getPixel(center.first, center.second))
    }

    @Test
    fun infoMenuOpensImpressumBildquellenAndHelp() {
        val main = startMain()
        val expected = listOf(ImprintActivity::class.java.name, BildquellenActivity::class.java.name)
        // Items 0 and 1 open the imprint and image source screens, and item 2 opens the help page
        // through ACTION_VIEW.
        for (item in 0..2) {
            main.findViewById<View>(R.id.info).performClick()
            settle()
            val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            val list = findList(window.contentView)
            list.performItemClick(list.getChildAt(item), item, item.toLong())
            settle()
            val started = shadowOf(main).nextStartedActivity
            if (item < 2) assertEquals(expected[item], started.component!!.className)
            else assertEquals(Intent.ACTION_VIEW to "https://help.example/", started.action to started.dataString)
        }
    }

    /**
     * Depth-first search for the popup's ListView. runCatching turns views that are not
     * ViewGroups, and branches without a list, into null, and first() throws when no branch has
     * one.
     */
    private fun findList(view: View): ListView =
        if (view is ListView) view
        else (0 until (view as ViewGroup).childCount).mapNotNull { runCatching { findList(view.getChildAt(it)) }.getOrNull() }.first()

    /**
     * A fixed 411 by 891 dp xxhdpi screen gives the views real sizes for the computed touch
     * coordinates.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun zoomingInShowsThePixelGridAndALongPressSelectsAPixel() {
        val main = startMain()
        val grid = main.findViewById<PixelGridView>(R.id.pixel_grid)
        val zoom = main.findViewById<ZoomableImageView>(R.id.zoomableImageView)
        assertEquals(0f, (grid.parent as View).alpha)

        val cx = zoom.width / 2f
        val cy = zoom.height / 2f
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 5, cy))
        val fitted = zoom.zoomX
        // The fingers move from 10 px apart to 600 px apart, which scales the zoom by 600 / 10 =
        // 60 times the fitted zoom and makes the grid's parent fully opaque.
        grid.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 5, cy, cx + 5, cy))
        grid.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, cx - 300, cy, cx + 300, cy))
        grid.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 300, cy, cx + 300, cy))
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 300, cy))
        assertEquals(60f * fitted, zoom.zoomX, 0.01f)
        assertEquals(1f, (grid.parent as View).alpha)

        val image = filterImage(main).imageWithoutFilter
        // The first cell with a non-negative position covers a pixel. Positions are row-major, so
        // with width 100, position 250 is pixel (50, 2), and the cell lists that pixel's R, G and
        // B.
        val cell = (0 until grid.childCount).map { grid.getChildAt(it) as PixelView }.first { it.position >= 0 }
        val color = image.getPixel(cell.position % image.width, cell.position / image.width)
        assertEquals("R: ${Color.red(color)}\nG: ${Color.green(color)}\nB: ${Color.blue(color)}",
            cell.findViewById<TextView>(R.id.pixelValue).text.toString())

        val index = (0 until grid.childCount).indexOfFirst { (grid.getChildAt(it) as PixelView).position >= 0 }
        val cellSize = grid.getChildAt(0).layoutParams.width.toFloat()
        // Cells run row by row with columnCount columns, and adding 1 px puts the touch just
        // inside the cell's top-left corner.
        val x = (index % grid.columnCount) * cellSize + 1
        val y = (index / grid.columnCount) * cellSize + 1
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y))
        // Holding the press while settle runs selects and highlights the cell, and lifting it
        // shows the cell's x in the debug view.
        settle()
        assertEquals(cell.position, grid.selectedPixel)
        assertTrue(cell.getHighlighted())
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y))
        assertTrue(main.findViewById<TextView>(R.id.debugView).text.contains("x = ${cell.position % image.width}"))

        val selected = grid.selectedPixel
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y))
        // A drag far outside the grid after the press must leave the selection unchanged.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 100000f))
        settle()
        assertEquals(selected, grid.selectedPixel)
    }

    @Test
    fun loadMenuTogglesByItsArrowAndLetsOtherTouchesReachTheImage() {
        val main = startMain()
        val menu = main.findViewById<MotionLayout>(R.id.motion_layout_load_image)
        val arrow = main.findViewById<View>(R.id.swipe_arrow_load_image)
        // With the menu at its end, a tap on the arrow sends it to the start.
        menu.progress = 1f
        arrow.performClick()
        assertEquals(0f, menu.targetPosition)

        val area = main.findViewById<View>(R.id.swipe_area_load_image)
        menu.progress = 1f
        settle()
        // A press inside the swipe area is taken by the menu, and CANCEL ends that gesture before
        // the next one.
        assertTrue(menu.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, area.width / 2f, area.bottom - 5f)))
        menu.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, area.width / 2f, area.bottom - 5f))

        val root = main.findViewById<View>(R.id.root)
        val zoom = main.findViewById<ZoomableImageView>(R.id.zoomableImageView)
        val y = root.height * 0.35f
        // A press outside both areas returns false, so the root passes the drag to the image:
        // moving from x 50 to 80 translates it by 30.
        assertFalse(menu.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50f, y)))
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50f, y))
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80f, y))
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80f, y))
        assertEquals(30f, zoom.translateX, 0.01f)

        menu.progress = 1f
        // Back with the menu at its end sends it to the start instead of finishing the activity.
        main.onBackPressed()
        assertEquals(0f, menu.targetPosition)
        assertFalse(main.isFinishing)
    }
}
