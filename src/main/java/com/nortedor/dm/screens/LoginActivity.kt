/*
 * Collects a username and password, asks for a device name in a modal dialog, then logs in through
 * the default Retrofit client. The button runs normalLogin, which checks the fields and opens
 * showDeviceNameDialog, and only a non-empty device name from that dialog reaches login. On
 * success login stores the user details in the AUTO_VIDEO_PLAYER_PREFERENCES file, which
 * DemoActivity also reads, then opens DashboardActivity and finishes. Notification extras captured
 * in onCreate are forwarded to the dashboard when the screen was opened from a notification.
 */
package com.nortedor.dm.screens

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.nortedor.dm.R
import com.nortedor.dm.model.LoginRequest
import com.nortedor.dm.model.LoginResponse
import com.nortedor.dm.retrofit.APIInterface
import com.nortedor.dm.retrofit.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : FragmentActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Notification extras copied in onCreate; they keep these defaults when absent and are
     * forwarded only when isFromNotification is true.
     */
    private var isFromNotification = false
    private var title = ""
    private var description = ""
    private var imageURL = ""
    private var videoURL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Same preference file that DemoActivity reads IP_ADDRESS from; a successful login writes
        // its keys here.
        sharedPreferences = getSharedPreferences(
            "AUTO_VIDEO_PLAYER_PREFERENCES", MODE_PRIVATE
        )

        // Get Notification data
        if (intent != null) {
            // Each extra is read only when present, so absent keys keep the field defaults;
            // toString turns a null string extra into the text "null".
            if (intent.hasExtra("IS_FROM_NOTIFICATION"))
                isFromNotification = intent.getBooleanExtra(
                    "IS_FROM_NOTIFICATION",
                    false
                )
            if (intent.hasExtra("NOTIFICATION_TITLE"))
                title = intent.getStringExtra("NOTIFICATION_TITLE").toString()
            if (intent.hasExtra("NOTIFICATION_DESCRIPTION"))
                description =
                    intent.getStringExtra("NOTIFICATION_DESCRIPTION").toString()
            if (intent.hasExtra("NOTIFICATION_IMAGE_URL"))
                imageURL = intent.getStringExtra("NOTIFICATION_IMAGE_URL").toString()
            if (intent.hasExtra("NOTIFICATION_VIDEO_URL"))
                videoURL = intent.getStringExtra("NOTIFICATION_VIDEO_URL").toString()
        }

        val btnLogin = findViewById<Button>(R.id.btnLogin)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)

        btnLogin.setOnClickListener {
            normalLogin()
        }
    }

    /**
     * The dialog ignores back presses and outside touches, so it closes only through its buttons:
     * Cancel drops the login, and OK goes on only with a non-empty device name.
     */
    private fun showDeviceNameDialog(email: String, password: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_device_name)

        val etDeviceName: EditText = dialog.findViewById(R.id.etDeviceName)
        val btnOK: TextView = dialog.findViewById(R.id.btnOK)
        val btnCancel: TextView = dialog.findViewById(R.id.btnCancel)

        btnOK.setOnClickListener {
            val deviceName = etDeviceName.text.toString()

            // An empty name keeps the dialog open and shows a hint; the name is not trimmed, so
            // spaces alone count as a name.
            if (deviceName.isNotEmpty()) {
                dialog.dismiss()

                login(email, password, deviceName)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.enter_device_name),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The username is checked before the password, so only the first missing field is reported;
     * neither value is trimmed.
     */
    private fun normalLogin() {
        val email = etUsername.text.toString()
        val password = etPassword.text.toString()

        if (email.isEmpty()) {
            Toast.makeText(
                this@LoginActivity,
                getString(R.string.enter_username),
                Toast.LENGTH_LONG
            ).show()
        } else if (password.isEmpty()) {
            Toast.makeText(
                this@LoginActivity,
                getString(R.string.enter_password),
                Toast.LENGTH_LONG
            ).show()
        } else {
            showDeviceNameDialog(email, password)
        }
    }

    /**
     * The device name is not sent in the login request; it is only stored locally after a
     * successful reply.
     */
    private fun login(email: String, password: String, deviceName: String) {
        val apiInterface = RetrofitClient.getRetrofitClient().create(APIInterface::class.java)
        val call = apiInterface.login(
            LoginRequest(
                email,
                password
            )
        )
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful) {
                    Log.d("Login", getString(R.string.success))
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.logged_in_successfully),
                        Toast.LENGTH_LONG
                    ).show()

                    // A 2xx reply is expected to carry a body, and the non-null assertion throws
                    // if it does not; the safe calls below store null when data or user is
                    // missing.
                    val loginResponse = response.body()!!

                    // Save login details in the SharedPreferences
                    sharedPreferences.edit {
                        // The KTX edit block writes all five keys together through apply once the
                        // block ends.
                        putBoolean(
                            "IS_LOGGED_IN",
                            true
                        )
                        putString(
                            "LOGGED_IN_EMAIL",
                            email
                        )
                        putString(
                            "LOGGED_IN_USERNAME",
                            loginResponse.data?.user?.username
                        )
                        // The user ID from the response is stored under SCHOOL_ID.
                        putString(
                            "SCHOOL_ID",
                            loginResponse.data?.user?.userId
                        )
                        putString(
                            "DEVICE_NAME",
                            deviceName
                        )
                    }

                    val i = Intent(this@LoginActivity, DashboardActivity::class.java)
                    // Without the notification flag the dashboard starts with no extras or extra
                    // flags.
                    if (isFromNotification) {
                        i.putExtra(
                            "NOTIFICATION_TITLE",
                            title
                        )
                        i.putExtra(
                            "NOTIFICATION_DESCRIPTION",
                            description
                        )
                        i.putExtra(
                            "NOTIFICATION_IMAGE_URL",
                            imageURL
                        )
                        i.putExtra(
                            "NOTIFICATION_VIDEO_URL",
                            videoURL
                        )
                        i.putExtra(
                            "IS_FROM_NOTIFICATION",
                            true
                        )
                        // CLEAR_TOP closes any activities above an existing dashboard in the task,
                        // and NEW_TASK is added with it for the notification launch.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(i)

                    // Finishing removes the login screen, so going back from the dashboard does
                    // not return here.
                    finish()
                } else {
                    // A non-2xx reply leaves the user on this screen with the status code and
                    // message shown, and nothing is stored.
                    Log.d("Login", response.message())

                    Toast.makeText(
                        this@LoginActivity,
                        "Error ${response.code()} : ${response.message()}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Network or conversion failures show the exception message and cause, and nothing is
            // stored.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Log.d("Login", "${t.message}\n${t.cause}")

                Toast.makeText(
                    this@LoginActivity,
                    "${t.message}\n${t.cause}",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }
}
