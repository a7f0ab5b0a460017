package com.nortedor.dm

import android.view.View
import android.widget.EditText
import com.nortedor.dm.screens.DashboardActivity
import com.nortedor.dm.screens.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun logIn(username: String, password: String, deviceName: String? = "Hall TV") {
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        if (deviceName != null) {
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etDeviceName).setText(deviceName)
            dialog.findViewById<View>(R.id.btnOK).performClick()
        }
    }

    @Test
    fun loginSavesTheUserAndOpensTheDashboard() {
        logIn("tv@school.example", "secret")
        idleUntil { activity.isFinishing }
        assertEquals(DashboardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(true, prefs.getBoolean("IS_LOGGED_IN", false))
        assertEquals("tv@school.example", prefs.getString("LOGGED_IN_EMAIL", null))
        assertEquals("tvuser", prefs.getString("LOGGED_IN_USERNAME", null))
        assertEquals("school-1", prefs.getString("SCHOOL_ID", null))
        assertEquals("Hall TV", prefs.getString("DEVICE_NAME", null))
    }

    @Test
    fun emptyFieldsAreReportedInOrder() {
        logIn("", "", null)
        assertEquals(app.getString(R.string.enter_username), ShadowToast.getTextOfLatestToast())
        logIn("tv@school.example", "", null)
        assertEquals(app.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyDeviceNameKeepsTheDialogAndCancelSendsNothing() {
        logIn("tv@school.example", "secret", "")
        assertEquals(app.getString(R.string.enter_device_name), ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog.isShowing)
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertFalse(prefs.contains("IS_LOGGED_IN"))
    }

    @Test
    fun wrongPasswordShowsTheHttpError() {
        logIn("tv@school.example", "wrong")
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        assertEquals("Error 401 : Unauthorized", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("IS_LOGGED_IN"))
    }

    @Test
    fun noConnectionShowsTheCause() {
        backend.close()
        logIn("tv@school.example", "secret")
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("Failed to connect") == true }
        assertFalse(activity.isFinishing)
    }
}
