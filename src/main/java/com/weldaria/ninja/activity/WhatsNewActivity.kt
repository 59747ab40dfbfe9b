/*
 * Shows the HTML passed in the "data" intent extra as formatted text with tappable links, under a
 * toolbar whose up arrow closes the screen.
 */
package com.weldaria.ninja.activity

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.weldaria.ninja.R
import kotlinx.android.synthetic.main.activity_whats_new.*

class WhatsNewActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_new)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "What's New"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvData.movementMethod = LinkMovementMethod.getInstance()
        // From API 24 on, fromHtml takes a flags argument, and FROM_HTML_MODE_LEGACY keeps the
        // older one-argument parsing.
        tvData.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(intent.getStringExtra("data"), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(intent.getStringExtra("data"))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
