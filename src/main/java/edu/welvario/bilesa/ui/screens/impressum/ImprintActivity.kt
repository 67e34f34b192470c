package edu.welvario.bilesa.ui.screens.impressum

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import edu.welvario.bilesa.R

class ImprintActivity : AppCompatActivity() {

    //To match the layout view with the code part, it is necessary to put the same two places the same name
    private lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impressum)

        init()
    }

    //The action bar is where everything connected (in this case only the back key ) to the title bar will be settled
    private fun init() {
        title = "Impressum"

        val actionBar = supportActionBar
        // supportActionBar is null when the theme has no action bar; then no back arrow is shown.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        //findViewById Finds the whole page..
        val page = findViewById<View>(R.id.impress_ImageView)
        // The picture is looked up inside the page found first.
        imageView = page.findViewById(R.id.imageView)

        //and this line, to give it a function on click (OnClickListener)..
        imageView.setOnClickListener { openBrowser() }
    }

    //funtction for opening the defalt browser on andoid devices
    private fun openBrowser() {
        //browserintent is the starting variable for the browser in the app ..
        val browserIntent = Intent(Intent.ACTION_VIEW)

        //.. and the rest is gives it a link to a website and then opens the default browser via this link
        browserIntent.data = Uri.parse("http://www.university.example")
        // startActivity throws ActivityNotFoundException if no installed app can open the link.
        startActivity(browserIntent)
    }

    //this fun is the command for the back key on title bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // This id belongs to the back arrow enabled in init(); returning true marks the tap as
            // handled.
            android.R.id.home -> {
                finish() //This line is to go back to the previous screen
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
