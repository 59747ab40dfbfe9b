/*
 * Shows a single image, loaded by Glide from a URL string passed in the intent, under a toolbar
 * whose title depends on an integer extra. The up arrow closes the screen.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds.ivImage
import com.weldaria.ninja.ViewIds.toolbar
import com.weldaria.ninja.util.AppUtils

class DisplayImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_image)

        setSupportActionBar(findViewById(toolbar))

        supportActionBar?.let {
            // "Sanitization_Image" picks the title. The values 1 and 2 name specific images, and
            // any other value, including a missing extra read as 0, gives the plain title.
            when (intent.getIntExtra("Sanitization_Image", 0)) {
                1 -> {
                    it.setTitle("Vehicle Image")
                }
                2 -> {
                    it.setTitle("Body Temperature Image")
                }
                else -> {
                    it.setTitle("Image")
                }
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The "data" extra is read through getSerializableExtra and cast to String. Glide shows
        // the placeholder drawable until the load finishes.
        val url = intent.getSerializableExtra("data") as String
        AppUtils.log("imageUrl - display Image activity", url)

        Glide.with(this@DisplayImageActivity)
            .load(url)
            .placeholder(R.drawable.bg_placeholder_transparent_with_oye_logo)
            .into(findViewById<ImageView>(ivImage))
    }

    /**
     * Returns true for every item, but only the home (up) item finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

}
