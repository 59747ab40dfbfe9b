/*
 * Robolectric tests of the card reader flow on HomeActivity, with a ReaderDevice from stubs.reader
 * playing the reader. openHome grants permissions, turns GPS on, installs a reader, starts Home
 * and presses the connect toggle once Home has stored the reader's MAC. connect then takes the
 * connection dialog through Connect, advertising and, if asked, Auth. The tests tell dialogs apart
 * by identity against ShadowDialog's latest dialog.
 */
package com.weldaria.ninja

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.HomeActivity
import com.weldaria.ninja.util.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.reader.ReaderDevice

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    private val mac = "AA:BB:CC:DD:EE:FF"
    /**
     * Readers are built with this key wherever Auth is meant to pass. The second test first builds
     * one with another key so that Auth fails.
     */
    private val key = "ACR1255U-J1 Auth".toByteArray()
    private val uid = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
    /**
     * This ATR goes with the accepted tap. The second test sends a different, two-byte one that
     * opens the card-not-allowed dialog.
     */
    private val atr = byteArrayOf(0x3B, 0x81.toByte(), 0x80.toByte(), 0x01, 0x80.toByte(), 0x80.toByte())
    /**
     * openHome sets this and toggleText reads it, so every test calls openHome first.
     */
    private lateinit var home: HomeActivity

    /** Operator 101 on Home with permissions, location, Bluetooth and network on; the reader answers with [readerKey]. */
    private fun openHome(readerKey: ByteArray): ReaderDevice {
        useBackend("ravi.kumar@weldaria.test")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val device = ReaderDevice(mac, readerKey).also { it.install(app) }
        home = start(HomeActivity::class.java).get()
        // The toggle is pressed only once Home has stored this reader's MAC.
        waitUntil { DeviceStore.getMacId() == mac }
        home.findViewById<Button>(R.id.connectLyncButton).performClick()
        return device
    }

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    private fun button(dialog: Dialog, id: Int) = dialog.findViewById<Button>(id)

    /** Connect (scan, advertise, GATT up) and, with [auth], Auth in the connection dialog. */
    private fun connect(device: ReaderDevice, dialog: Dialog, auth: Boolean = true) {
        button(dialog, R.id.btn_connect).performClick()
        device.advertise()
        // Auth becoming enabled is the signal that Connect and advertising have brought the link
        // up.
        waitUntil { button(dialog, R.id.btn_auth).isEnabled }
        if (auth) button(dialog, R.id.btn_auth).performClick()
    }

    /**
     * Walks a view tree depth first and collects every TextView's text, so a dialog's message can
     * be found without knowing its ids.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun toggleText() = home.findViewById<Button>(R.id.connectLyncButton).text.toString()

    @Test
    fun aTappedCardIsRegisteredToTheRiderWithTheOtp() {
        val device = openHome(key)
        val dialog = latest()
        assertTrue(dialog.isShowing)
        connect(device, dialog)
        assertTrue(button(dialog, R.id.btn_poll).isEnabled)
        button(dialog, R.id.btn_poll).performClick()
        // Poll closes the connection dialog, after which the toggle offers disconnect.
        waitUntil { !dialog.isShowing }
        assertEquals(home.getString(R.string.disconnect_lync), toggleText())

        device.cardTapped(uid, atr)
        // The identity check skips the connection dialog, which latest still returns, until a new
        // dialog is showing.
        waitUntil { latest() !== dialog && latest().isShowing }
        val register = latest()
        register.findViewById<EditText>(R.id.etMobileNo).setText("9900000002")
        register.findViewById<Button>(R.id.btnGo).performClick()
        // Go asks the backend for an OTP, and the wait ends once one has been issued for this
        // number.
        waitUntil { backend.lastOtp("9900000002") != null }
        register.findViewById<EditText>(R.id.etEnterOTP).setText(backend.lastOtp("9900000002"))
        register.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil { !register.isShowing }
        val rider = backend.data().getAsJsonArray("riders").map { it.asJsonObject }
            .first { it.get("mobile").asString == "9900000002" }
        // After the single tap, the rider's cards field must be exactly this one-entry JSON array.
        assertEquals("[\"04A1B2C39000\"]", rider.get("cards").toString())
    }

    @Test
    fun aWrongKeyFailsAuthAnUnknownCardIsRefusedAndADroppedReaderReopensTheDialog() {
        // a reader with another key: auth fails, connect is offered again and poll stays locked
        val stranger = openHome("0123456789abcdef".toByteArray())
        val dialog = latest()
        connect(stranger, dialog)
        waitUntil { button(dialog, R.id.btn_connect).isEnabled }
        assertFalse(button(dialog, R.id.btn_poll).isEnabled)

        // the right reader: a card whose ATR is not allowed opens dialog_card_notallowed
        val device = ReaderDevice(mac, key).also { it.install(home) }
        // A reader with the same MAC and the right key, installed against Home, connects through
        // the dialog the failed attempt left open.
        connect(device, dialog)
        button(dialog, R.id.btn_poll).performClick()
        waitUntil { !dialog.isShowing }
        device.cardTapped(uid, byteArrayOf(0x3B, 0x00))
        waitUntil { latest() !== dialog && latest().isShowing }
        // Searches every text in the new dialog's window for the card-not-allowed message.
        assertTrue(texts(latest().window!!.decorView).contains("Card not allowed"))

        // the reader drops: the toggle offers Connect again and a fresh connection dialog opens
        device.disconnect()
        // A new dialog that holds the Connect button is the fresh connection dialog, not the
        // card-not-allowed one.
        waitUntil { latest() !== dialog && button(latest(), R.id.btn_connect) != null }
        assertTrue(latest().isShowing)
        assertEquals(home.getString(R.string.connect_lync_title), toggleText())
        // Without Auth, connect only waits for the Auth button to be enabled in the new dialog.
        connect(device, latest(), auth = false)
    }
}
