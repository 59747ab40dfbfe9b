/*
 * Shows the dashboard layout and nothing more; it has no state, requests or listeners of its own.
 */
package com.weldaria.ninja.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.weldaria.ninja.R

class MyDashboardActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_dashboard)
    }

}
