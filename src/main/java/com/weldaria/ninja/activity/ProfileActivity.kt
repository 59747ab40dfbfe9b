/*
 * Shows the signed-in user's profile and offers logout. onCreate sets up the observers and then
 * calls fetchUser, so each user response fills the name, mobile, email and employee id fields. An
 * error code or a false status shows the error layout instead, and its try-again button hides that
 * layout and fetches again. The profile picture URL and the MAC id are read from DeviceStore, not
 * from the view model.
 */
package com.weldaria.ninja.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.weldaria.ninja.R
import com.weldaria.ninja.util.DeviceStore
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {
    private var profilePicUrl: String? = null
    private lateinit var homeViewModel: BookingViewModel

    private fun observeProfile() {
        // A failed request shows the error layout, as a false status does.
        homeViewModel.errorCode.observe(
            this
        ) { setErrorLayoutVisible(true) }

        homeViewModel.userResponse.observe(
            this
        ) { listResponse ->
            if (!listResponse!!.status) {
                // Returns early, so a failed response leaves whatever the fields already showed.
                setErrorLayoutVisible(true)
                return@observe
            }

            tv_profile_name_profile.text = "${listResponse.f_name} ${listResponse.l_name}"
            tv_mobile_no_profile.text = listResponse.mobile
            tvEmailValue.text = listResponse.email
            tvEmpIdValue.text = listResponse.emp_id
        }
    }

    private fun showLogoutDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage("Are you sure you want to Log Out?")
        alertBuilder.setPositiveButton(getString(R.string.action_yes)) { dialog, _ ->
            dialog.dismiss()
            // This runs only on the positive button; the negative button just dismisses the
            // dialog.
            DeviceStore.clear()
            val intent = Intent(applicationContext, SplashActivity::class.java)
            // NEW_TASK combined with CLEAR_TASK removes every activity in the current task, so
            // Back from the splash screen cannot return to this profile.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
        alertBuilder.setNegativeButton(getString(R.string.action_no)) { dialog, _ -> dialog.dismiss() }
        alertBuilder.create().show()
    }

    private fun setErrorLayoutVisible(isVisible: Boolean) {
        if (isVisible) {
            layoutSomethingWrong.visibility = View.VISIBLE
        } else {
            layoutSomethingWrong.visibility = View.GONE
        }
    }

    // This is public and takes one View, so it can serve as a click handler. Only btnLogout is
    // handled, and any other id does nothing.
    fun onClick(view: View) {
        when (view.id) {
            R.id.btnLogout -> showLogoutDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        homeViewModel = ViewModelProvider(this).get(
            BookingViewModel::class.java
        )

        observeProfile()

        ivBack.setOnClickListener {
            finish()
        }

        // The error layout is hidden at once. It comes back only if the new fetch reports an error
        // code or a false status.
        layoutSomethingWrong.findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            homeViewModel.fetchUser()
            setErrorLayoutVisible(false)
        }
        // With a null default, nothing is loaded when no URL is stored, and ivProfileImage keeps
        // what it already shows.
        profilePicUrl = DeviceStore.getString("PROFILE_PIC_URL", null)
        if (profilePicUrl != null) {
            Glide.with(this)
                .load(profilePicUrl)
                .into(ivProfileImage)
        }
        tv_mac_id.text = DeviceStore.getMacId()

        homeViewModel.fetchUser()
    }
}
