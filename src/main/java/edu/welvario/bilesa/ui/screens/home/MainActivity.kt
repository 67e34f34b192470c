/*
 * Home screen that picks an image (a random bundled test image at start, or a test image, gallery
 * or camera image on request), shows it in an ImageViewer and lets the user chain filters. Each
 * filter is set up in its own activity, started for a result; onActivityResult turns the returned
 * string extra into a filter object, installs it as a GPU shader on the viewer and stores the
 * viewer's image in filterPic. Three bitmaps carry the state: originalPicWithColor is the loaded
 * source, editImage is the base the next filter works on, and filterPic is the last result or
 * null. The toggle button switches the display between editImage and filterPic, and save/share
 * export filterPic when present.
 */
package edu.welvario.bilesa.ui.screens.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import edu.welvario.bilesa.R
import edu.welvario.bilesa.components.animation.Animations
import edu.welvario.bilesa.components.events.EventDispatcher
import edu.welvario.bilesa.components.filter.CannyEdgeFilter
import edu.welvario.bilesa.components.filter.ComplexNumberFilter
import edu.welvario.bilesa.components.filter.DiffusionFilter
import edu.welvario.bilesa.components.filter.LinearAlgebraFilter
import edu.welvario.bilesa.components.filter.LinearAlgebraRGBFilter
import edu.welvario.bilesa.components.image.FilterImage
import edu.welvario.bilesa.components.imageProvider.ImageProvider
import edu.welvario.bilesa.components.imageSaver.ImageSaver
import edu.welvario.bilesa.components.imageSharer.ImageSharer
import edu.welvario.bilesa.components.shader.groups.CannyEdgeFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.FilterFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.RGBRotationFragmentShaderGroup
import edu.welvario.bilesa.components.shader.groups.RotationFragmentShaderGroup
import edu.welvario.bilesa.components.testImages.EnumTestImages
import edu.welvario.bilesa.components.testImages.TestImage
import edu.welvario.bilesa.helper.Helper
import edu.welvario.bilesa.ui.screens.canny.CannyActivity
import edu.welvario.bilesa.ui.screens.complex.ComplexActivity
import edu.welvario.bilesa.ui.screens.diffusion.DiffusionActivity
import edu.welvario.bilesa.ui.screens.impressum.BildquellenActivity
import edu.welvario.bilesa.ui.screens.impressum.ImprintActivity
import edu.welvario.bilesa.ui.screens.linearAlgebra.LinearAlgebraActivity
import edu.welvario.bilesa.ui.screens.linearAlgebra.LinearAlgebraRGBActivity
import edu.welvario.bilesa.ui.views.ImageSettingsPopup
import edu.welvario.bilesa.ui.views.ZoomableImageView

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter

import kotlin.random.Random

import unnamed.RecyclerViewAdapter

class MainActivity : AppCompatActivity() {

    /**
     * Base image for the next filter: reset to originalPicWithColor by setOriginalPictureDelFilter
     * and re-captured from the viewer just before each filter activity starts; setOriginalPicture
     * displays it and the diffusion and Canny shaders take their width and height from it.
     */
    private var editImage: Bitmap? = null
    /**
     * Last filter result, or null while no filter is applied; when non-null it is what save, share
     * and setFilterPicture use.
     */
    private var filterPic: Bitmap? = null
    private var imageViewer: ImageViewer? = null
    /**
     * Assigned in init before any reset reads it, and replaced only by a non-null camera or
     * gallery result.
     */
    lateinit var originalPicWithColor: Bitmap
    /**
     * True only between showing and dismissing the test-image popup; onBackPressed checks it
     * first, so popupWindow is initialised whenever it is dismissed there.
     */
    var popUp = false
    private lateinit var popupWindow: PopupWindow
    private lateinit var toggleBtn: ToggleButton
    private lateinit var toggleBtn_complex: ToggleButton
    /**
     * Extra key sent to the linear algebra activities: 0 for the plane rotation, 1 for the RGB
     * rotation.
     */
    val REQUEST_MODE = "requestMode"

    /**
     * Written only by switchToStep; onBackPressed reads it to pick which MotionLayout to rewind.
     */
    private var currentState: ProcessState = ProcessState.SelectImage

    private var bitmapOptions = BitmapFactory.Options()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state_1_load_image)

        // Must be set before init decodes the start image with these options; with inScaled false
        // BitmapFactory keeps the resource's pixel size instead of scaling it to screen density.
        bitmapOptions.inScaled = false

        this.init()
    }

    private var rand = 1
    /**
     * Order matches the indices handled in the source dialog: 0 test images, 1 gallery, 2 camera.
     */
    val items = arrayOf("Testbilder", "Eigene Bilder", "Kamera")

    /**
     * Wires every listener, builds the ImageViewer and finally resets to the original picture; the
     * toggles must be looked up before that reset, because setOriginalPictureDelFilter touches
     * them.
     */
    private fun init() {
        // nextInt(n) yields 0..n-1, so with five test images rand is 0 to 4; nextInt throws if the
        // enum has no entries.
        rand = Random.nextInt(EnumTestImages.values().size)
        originalPicWithColor = BitmapFactory.decodeResource(resources, TestImage.getTestImageId(rand), bitmapOptions)
        editImage = originalPicWithColor
        // Brought to front so the info button and the toggle stay above the image views and can be
        // tapped.
        findViewById<MaterialButton>(R.id.info).bringToFront()
        toggleBtn = findViewById(R.id.toggle)
        toggleBtn.bringToFront()
        toggleBtn_complex = findViewById(R.id.toggle_complex)
        // The complex toggle stays hidden until a complex filter result is applied.
        toggleBtn_complex.setVisibility(View.INVISIBLE)
        findViewById<MaterialButton>(R.id.info).setOnClickListener {
            showPopup(it)
        }
        // Any index outside 0..2 falls back to the test image chooser.
        findViewById<FloatingActionButton>(R.id.floating_action_button).setOnClickListener {
            MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle("Wähle eine Bildquelle!")
                .setItems(items) { dialog, which ->
                    when(which) {
                        0 -> this.chooseTestImage()
                        1 -> ImageProvider.takePictureFromGallery(this)
                        2 -> ImageProvider.takePictureFromCamera(this)
                        else -> this.chooseTestImage()
                    }}
                .show()
        }
        //BottomAppBar menu handle
        findViewById<BottomAppBar>(R.id.bottomAppBar).setOnMenuItemClickListener { menuItem ->
            return@setOnMenuItemClickListener when (menuItem.itemId) {
                R.id.save -> {
                    // Prefers the filtered picture; if both bitmaps are null nothing is saved, yet
                    // the item still counts as handled.
                    val pic = if (filterPic !== null) filterPic else editImage
                    pic?.let {
                        ImageSaver.saveImageToGallery(this, it)
                    }
                    true
                }
                R.id.share -> {
                    // Same choice as for saving, so share and save always export the same bitmap.
                    val pic = if (filterPic !== null) filterPic else editImage
                    pic?.let {
                        ImageSharer.shareImage(this, this, it)
                    }
                    true
                }
                R.id.settings -> {
                    ImageSettingsPopup().show(supportFragmentManager, "ImageSettingDialog")
                    true
                }
                else -> false
            }
        }
        // The NavigationView acts as a bottom sheet holding the filter menu and starts hidden.
        val bottomSheetBehavior = BottomSheetBehavior.from(findViewById<NavigationView>(R.id.navigationView))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int
            ) {
                // The action button row is held at a fixed 250 pixels (layout params are in
                // pixels) while the sheet is hidden or collapsed and wraps its content when
                // expanded.
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        val view: LinearLayout = findViewById(R.id.actionBtnLayout)
                        var params = view.layoutParams
                        params.height = 250
                        view.layoutParams = params
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        val view: LinearLayout = findViewById(R.id.actionBtnLayout)
                        var params = view.layoutParams
                        params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                        view.layoutParams = params
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        val view: LinearLayout = findViewById(R.id.actionBtnLayout)
                        var params = view.layoutParams
                        params.height = 250
                        view.layoutParams = params
                    }
                }
            }
            // Empty because the row height only changes on settled states, not while dragging.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        // The navigation icon toggles the sheet; the row height is set before the state change,
        // and the state callback then applies the same height again.
        findViewById<BottomAppBar>(R.id.bottomAppBar).setNavigationOnClickListener {
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val view: LinearLayout = findViewById(R.id.actionBtnLayout)
                var params = view.layoutParams
                params.height = 250
                view.layoutParams = params
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            } else {
                val view: LinearLayout = findViewById(R.id.actionBtnLayout)
                var params = view.layoutParams
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                view.layoutParams = params
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Every selection, known or not, hides the sheet and returns true, so the item is always
        // consumed.
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.canny -> openFilterViewCanny()
                R.id.diffusion -> openFilterViewDiffusion()
                R.id.lineareAlgebraR2 -> openFilterViewLinearRotation()
                R.id.lineareAlgebraR3 -> openFilterViewLinearRGBRotation()
                R.id.komplexeZahlen -> openFilterViewComplex()
                R.id.resetPicture -> setOriginalPictureDelFilter()
                else -> {}
            }
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            true
        }

        findViewById<FrameLayout>(R.id.scrim).setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Checked shows the unfiltered editImage, unchecked the filter result; setting isChecked
        // from code also fires this listener when the state actually changes.
        toggleBtn.setOnCheckedChangeListener{_, isChecked ->
            if (isChecked) {
                setOriginalPicture()
            } else {
                setFilterPicture()
            }
        }

        // Forwards the complex toggle state to the viewer.
        toggleBtn_complex.setOnCheckedChangeListener{_, isChecked ->
            imageViewer?.toggleComplex(isChecked)
        }

        // Created after the toggles are wired and before the reset below, which needs the viewer
        // to display the start image.
        imageViewer = ImageViewer(applicationContext,
            this.findViewById(R.id.view_pixel_grid_layout),
            FilterImage(this),
            this.findViewById(R.id.zoomableImageView),
            this.findViewById(R.id.pixel_grid),
            this.findViewById(R.id.debugView)
        )
        // Shows the random start image with an identity GPUImageFilter and no filter result.
        setOriginalPictureDelFilter()
        findViewById<MotionLayout>(R.id.motion_layout_load_image).transitionToEnd()
    }

    private fun openImpressum() {
        val intent = Intent(this, ImprintActivity::class.java)
        startActivity(intent)
    }
    private fun openBildquellen() {
        val intent = Intent(this, BildquellenActivity::class.java)
        startActivity(intent)
    }
    /**
     * Opens the help page in an external app via ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can handle it.
     */
    private fun openHilfe() {
        val browserIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://help.example/"))
        startActivity(browserIntent)
    }

    /**
     * @param v given view
     * right overflow menu
     */
    fun showPopup(v: View) {
        // The ContextThemeWrapper applies the PopupMenu style to the menu.
        val popup = PopupMenu(ContextThemeWrapper(this, R.style.PopupMenu), v)
        val inflater: MenuInflater = popup.menuInflater
        // Returns true for every item, so unknown ids are consumed as well.
        popup.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                R.id.impressum -> {
                    this.openImpressum()
                }
                R.id.bild_quellen -> {
                    this.openBildquellen()
                }
                R.id.hilfe -> {
                    this.openHilfe()
                }
            }
            true
        }
        inflater.inflate(R.menu.overflow_menu, popup.menu)
        popup.show()
    }

    /**
     * Shows a popup to choose a test image from the app.
     */
    fun chooseTestImage() {
        // Clears any filter before the chooser opens, so a newly chosen test image starts without
        // a filter.
        this.setOriginalPictureDelFilter()

        //inflate pop up window
        val inflater = LayoutInflater.from(this)
        // Inflated with a null root, so the popup root's layout params are ignored and its size
        // comes from the WRAP_CONTENT values passed to the PopupWindow.
        val popupView = inflater.inflate(R.layout.popup_app_images, null)
        popupWindow = PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        TestImage.setImageView(this.imageViewer, this.bitmapOptions,this.resources, this.popupWindow, this)

        //Create RecyclerViewAdapter
        val mLayoutManager = LinearLayoutManager(applicationContext)
        val mRecyclerView = popupView.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The adapter gets the test image ids and the popup window.
        val mAdapter = RecyclerViewAdapter(TestImage.getTestImageIdArray(), this, popupWindow)

        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = mLayoutManager
        // Dismissing clears popUp and plays the load-image MotionLayout forward again, undoing the
        // transitionToStart done when the popup opens.
        popupWindow.setOnDismissListener {
            popUp = false
            findViewById<MotionLayout>(R.id.motion_layout_load_image).transitionToEnd()
        }
        popupWindow.setBackgroundDrawable(null)
        popupWindow.isOutsideTouchable = true
        // Centred on the screen with no offset.
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        popUp = true
        findViewById<MotionLayout>(R.id.motion_layout_load_image).transitionToStart()
    }

    /**
     * Resets the picture and returns to the image selection.
     */
    private fun restart() {
        setOriginalPictureDelFilter()
        switchToStep(ProcessState.SelectImage)
    }

    /**
     * set original picture and hide toggle button + reset filter
     */
    private fun setOriginalPictureDelFilter() {
        // Toggles are disabled and unchecked before filterPic is cleared, so both are hidden until
        // a new filter result arrives.
        toggleBtn.visibility = View.INVISIBLE
        toggleBtn.isEnabled = false
        toggleBtn.isChecked = false
        toggleBtn_complex.visibility = View.INVISIBLE
        toggleBtn_complex.isEnabled = false
        toggleBtn_complex.isChecked = false
        // An identity GPUImageFilter replaces whatever shader was active.
        imageViewer?.setFilter(GPUImageFilter())
        imageViewer?.image = originalPicWithColor
        this.imageViewer?.resetComplexImage()
        // With editImage back on the original and filterPic null, save and share export the
        // original image.
        editImage = originalPicWithColor
        filterPic = null
        imageViewer?.getFilterImage()?.resetBorder()
    }

    /**
     * Click listener to open the view for canny edge detection.
     */
    private fun openFilterViewCanny() {
        // Shared by every filter opener: if a filter result exists it is shown and the toggle
        // unchecked, so the result captured below becomes the base for the next filter and filters
        // chain.
        toggleBtn_complex.visibility = View.INVISIBLE
        toggleBtn.visibility = View.INVISIBLE
        if (filterPic !=null) {
            setFilterPicture()
            toggleBtn.isChecked = false
        }
        // Canny and diffusion set a grayscale filter before capturing the base image; the linear
        // algebra and complex openers do not.
        imageViewer?.setFilter(GPUImageGrayscaleFilter())
        // The !! throws if the viewer is missing or has no image; the capture happens before the
        // filter activity starts.
        editImage = imageViewer?.image!!
        val intent = Intent(this, CannyActivity::class.java)
        // The settings come back in onActivityResult under the same request code.
        startActivityForResult(intent, CannyActivity.FILTER_REQUEST)
    }

    /**
     * Click listener to open the view for diffusion.
     */
    private fun openFilterViewDiffusion() {
        // Same sequence as the Canny opener, with the diffusion activity and its request code.
        toggleBtn_complex.visibility = View.INVISIBLE
        toggleBtn.visibility = View.INVISIBLE
        if (filterPic !=null) {
            setFilterPicture()
            toggleBtn.isChecked = false
        }
        imageViewer?.setFilter(GPUImageGrayscaleFilter())
        editImage = imageViewer?.image!!
        val intent = Intent(this, DiffusionActivity::class.java)
        startActivityForResult(intent, DiffusionActivity.FILTER_REQUEST)
    }

    /**
     * Click listener to open the view for linear algebra filter.
     */
    private fun openFilterViewLinearRotation() {
        // No grayscale filter here, so the base keeps its colours.
        toggleBtn_complex.visibility = View.INVISIBLE
        toggleBtn.visibility = View.INVISIBLE
        if (filterPic !=null) {
            setFilterPicture()
            toggleBtn.isChecked = false
        }
        editImage = imageViewer?.image!!
        val intent = Intent(this, LinearAlgebraActivity::class.java)
        // 0 marks the plane rotation mode.
        intent.putExtra(REQUEST_MODE, 0)
        startActivityForResult(intent, LinearAlgebraActivity.FILTER_REQUEST_ROTATION)
    }

    /**
     * Click listener to open the view for linear Rotation in RGB Space filter.
     */
    private fun openFilterViewLinearRGBRotation() {
        toggleBtn_complex.visibility = View.INVISIBLE
        toggleBtn.visibility = View.INVISIBLE
        if (filterPic !=null) {
            setFilterPicture()
            toggleBtn.isChecked = false
        }
        editImage = imageViewer?.image!!
        val intent = Intent(this, LinearAlgebraRGBActivity::class.java)
        // 1 marks the RGB rotation mode.
        intent.putExtra(REQUEST_MODE, 1)
        startActivityForResult(intent, LinearAlgebraRGBActivity.FILTER_REQUEST_ROTATION_RGB)
    }

    /**
     * Click listener to open the view for complex filter.
     */
    private fun openFilterViewComplex() {
        // Only the main toggle is hidden; the complex toggle keeps its current visibility.
        toggleBtn.visibility = View.INVISIBLE
        if (filterPic !=null) {
            setFilterPicture()
            toggleBtn.isChecked = false
        }
        editImage = imageViewer?.image!!
        val intent = Intent(this, ComplexActivity::class.java)
        startActivityForResult(intent, ComplexActivity.FILTER_REQUEST)
    }

    /**
     * Displays the unfiltered picture.
     */
    private fun setOriginalPicture() {
        // The identity filter must be set first so editImage is shown unchanged; editImage is
        // non-null from init onward.
        imageViewer?.setFilter(GPUImageFilter())
        imageViewer?.image = editImage!!
    }

    /**
     * Displays the filtered picture.
     */
    private fun setFilterPicture() {
        // No-op while no filter result exists, so toggling has no effect until a filter has been
        // applied.
        if (filterPic !=null) {
            imageViewer?.setFilter(GPUImageFilter())
            imageViewer?.image = filterPic!!
        }
    }

    /**
     * Set Diffusion Filter
     */
    private fun setDiffusionFilter(diffusionFilter: DiffusionFilter) {
        // The shader is sized to editImage, the base captured when the filter activity was opened.
        if (imageViewer!=null) {
            imageViewer!!.setFilter(FilterFragmentShaderGroup(
                editImage!!.width,
                editImage!!.height,
                diffusionFilter.matrix
            ))
        }
        // Shown unchecked, so the filtered view is the one displayed.
        toggleBtn.visibility = View.VISIBLE
        toggleBtn.isEnabled = true
        toggleBtn.isChecked = false
    }

    /**
     * Set Canny Edge Filter
     */
    private fun setCannyEdgeFilter(cannyEdge: CannyEdgeFilter) {
        if (imageViewer!=null) {
            imageViewer!!.setFilter(CannyEdgeFragmentShaderGroup(
                editImage!!.width,
                editImage!!.height,
                cannyEdge.getFilter1(),
                cannyEdge.getFilter2(),
                cannyEdge.beta,
                cannyEdge.factor1,
                cannyEdge.factor2,
                cannyEdge.factor3
                ))
        }
        toggleBtn.visibility = View.VISIBLE
        toggleBtn.isEnabled = true
        toggleBtn.isChecked = false
    }

    /**
     * Set Complex Filter
     */
    private fun setComplexFilter(complexNumberFilter: ComplexNumberFilter) {
        // Complex filters go through the viewer's own method instead of setFilter, and also enable
        // the complex toggle, unchecked.
        imageViewer?.setComplexFilter(complexNumberFilter)
        toggleBtn.visibility = View.VISIBLE
        toggleBtn.isEnabled = true
        toggleBtn.isChecked = false
        toggleBtn_complex.visibility = View.VISIBLE
        toggleBtn_complex.isEnabled = true
        toggleBtn_complex.isChecked = false
    }

    /**
     * Set Rotation Filter
     */
    private fun setRotationFilter(linear: LinearAlgebraFilter) {
        // Rotation likewise uses a dedicated viewer method instead of setFilter.
        imageViewer?.setRotationFilter(RotationFragmentShaderGroup(linear.matrix))
        toggleBtn.visibility = View.VISIBLE
        toggleBtn.isEnabled = true
        toggleBtn.isChecked = false
    }

    /**
     * Set RGB Rotation Filter
     */
    private fun setRGBRotationFilter(linear: LinearAlgebraRGBFilter) {
        // The RGB rotation shader gets the matrix values and both vectors from the parsed filter.
        imageViewer?.setFilter(RGBRotationFragmentShaderGroup(linear.linearRGBFilter.floatArray,
            linear.linearRGBFilter.vector1, linear.linearRGBFilter.vector2))
        toggleBtn.visibility = View.VISIBLE
        toggleBtn.isEnabled = true
        toggleBtn.isChecked = false
    }

    /**
     * Switches to the given process state and shows the image loading layout.
     */
    fun switchToStep(nextState: ProcessState) {

        // Both branches animate the root back to the load-image layout; the toggle is then hidden
        // and the new state recorded for onBackPressed.
        when (nextState) {
            ProcessState.SelectImage -> Animations.animateToLayout(findViewById<ConstraintLayout>(R.id.root), R.layout.activity_state_1_load_image)
            else -> {
                Animations.animateToLayout(findViewById<ConstraintLayout>(R.id.root), R.layout.activity_state_1_load_image)
            }
        }
        toggleBtn.visibility = View.INVISIBLE
        toggleBtn.isEnabled = false
        currentState = nextState
    }

    /**
     * Applies the returned filter settings or the newly loaded image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        // For each filter request a result code other than that activity's FILTER_RESULT returns
        // early, leaving the toggles hidden as the opener left them and filterPic unchanged.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        when {
            requestCode == DiffusionActivity.FILTER_REQUEST -> {
                if (resultCode != DiffusionActivity.FILTER_RESULT) {
                    return
                }
                val bundle = imageReturnedIntent?.extras
                val message = bundle?.get("DiffusionJsonData")
                // The cast to String throws if the extra is missing or not a string.
                val diffusionFilter = DiffusionFilter(message as String)
                setDiffusionFilter(diffusionFilter)
                val loops = diffusionFilter.loopCount
                // apply the filter repeatedly on its own result
                for (i in 0 until loops-1) {
                    filterPic = imageViewer?.image
                    if (imageViewer != null) {
                        imageViewer!!.image = filterPic!!
                    }
                }
                filterPic = imageViewer?.image
            }
            requestCode == CannyActivity.FILTER_REQUEST -> {
                if (resultCode != CannyActivity.FILTER_RESULT) {
                    return
                }
                val bundle = imageReturnedIntent?.extras
                val message = bundle?.get("CannyJsonData")
                val cannyEdgeFilter = CannyEdgeFilter(message as String)
                setCannyEdgeFilter(cannyEdgeFilter)
                // Read after the shader is installed, so filterPic holds whatever the viewer
                // returns with the Canny shader active.
                filterPic = imageViewer?.image
            }
            requestCode == LinearAlgebraActivity.FILTER_REQUEST_ROTATION -> {
                if (resultCode != LinearAlgebraActivity.FILTER_RESULT) {
                    return
                }
                val bundle = imageReturnedIntent?.extras
                val message = bundle?.get("LinearAlgebraJsonData")
                val linearAlgebraFilter = LinearAlgebraFilter(message as String)
                setRotationFilter(linearAlgebraFilter)
                // Captured the same way after the rotation filter is installed.
                filterPic = imageViewer?.image
            }
            requestCode == LinearAlgebraRGBActivity.FILTER_REQUEST_ROTATION_RGB -> {
                if (resultCode != LinearAlgebraRGBActivity.FILTER_RESULT) {
                    return
                }
                val bundle = imageReturnedIntent?.extras
                val message = bundle?.get("LinearAlgebraRGBJsonData")

                val linearAlgebraRGBFilter = LinearAlgebraRGBFilter(message as String)
                setRGBRotationFilter(linearAlgebraRGBFilter)
                filterPic = imageViewer?.image
            }
            requestCode == ComplexActivity.FILTER_REQUEST -> {
                if (resultCode != ComplexActivity.FILTER_RESULT) {
                    return
                }
                val bundle = imageReturnedIntent?.extras
                val message = bundle?.get("ComplexJsonData")
                val complexNumberFilter = ComplexNumberFilter(message as String)
                setComplexFilter(complexNumberFilter)
                // Captured after the complex filter is installed; the complex toggle then switches
                // the viewer's complex display.
                filterPic = imageViewer?.image
            }
            requestCode == ImageProvider.REQUEST_CODE_CAMERA || requestCode == ImageProvider.REQUEST_CODE_GALLERY -> {
                // A null image, for example after a cancelled pick, leaves everything unchanged.
                val image = ImageProvider.getImage(this, requestCode, resultCode, imageReturnedIntent)
                if (image != null) {
                    // The new image becomes the source before the reset, which copies it into the
                    // viewer and into editImage.
                    originalPicWithColor = image
                    // Zoom is reset so the new picture is not shown at the previous image's zoom.
                    findViewById<ZoomableImageView>(R.id.zoomableImageView).resetZoom()
                    setOriginalPictureDelFilter()
                    switchToStep(ProcessState.SelectImage)
                }
            }
        }
    }

    /**
     * Back presses are handled in order: an open popup is dismissed first, then a MotionLayout
     * that is not at its start is rewound, and only otherwise the default back action runs.
     */
    override fun onBackPressed() {
        if (popUp) {
            popupWindow.dismiss()
            popUp = false
            return
        }
        // progress > 0 means the transition is not at its start, so back rewinds it instead of
        // leaving.
        if (currentState == ProcessState.SelectImage && findViewById<MotionLayout>(R.id.motion_layout_load_image).progress > 0) {
            findViewById<MotionLayout>(R.id.motion_layout_load_image).transitionToStart()
        } else if (currentState == ProcessState.ViewImage && findViewById<MotionLayout>(R.id.motion_layout_filter_menu).progress > 0) {
            findViewById<MotionLayout>(R.id.motion_layout_filter_menu).transitionToStart()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Registers the zoomable image view as a touch listener at the event dispatcher.
     */
    override fun onResume() {
        // Paired with onPause, so the dispatcher delivers events to the zoomable view only while
        // this activity is in the foreground.
        super.onResume()
        EventDispatcher.instance.addListener(findViewById<ZoomableImageView>(R.id.zoomableImageView))
    }

    override fun onPause() {
        EventDispatcher.instance.removeListener(findViewById<ZoomableImageView>(R.id.zoomableImageView))
        super.onPause()
    }

    /**
     * All permission results are handed to Helper together with this activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Helper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
