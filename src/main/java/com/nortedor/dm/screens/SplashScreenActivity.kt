/*
 * Launch screen that reads notification extras from the starting intent and then takes one of
 * three paths. An "App Update" command downloads an APK. An empty or unknown command forwards to
 * the dashboard or login screen. A known device command runs a chain of asynchronous Retrofit
 * calls. In that chain each successful callback starts the next step: an optional tracking insert,
 * then session ID, device credentials, certificate token and finally the command call. The fields
 * webActionAPI and ip are set in onCreate before that chain reads them, so the chain must only
 * start from onCreate.
 */
package com.nortedor.dm.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.nortedor.dm.R
import com.nortedor.dm.model.Data
import com.nortedor.dm.model.Datum
import com.nortedor.dm.model.DeviceCredentialsResponse
import com.nortedor.dm.model.RequestCertificateResponseDO
import com.nortedor.dm.model.TVAdminDO
import com.nortedor.dm.model.TrackingInsertRequestDO
import com.nortedor.dm.model.TrackingInsertResponseDO
import com.nortedor.dm.retrofit.APIInterface
import com.nortedor.dm.retrofit.RetrofitClient
import com.nortedor.dm.shared.Constants
import com.nortedor.dm.shared.DownloadController

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashScreenActivity : FragmentActivity() {
    private var isFromNotification: Boolean = false
    private var title: String = ""
    private var description: String = ""
    private var imageURL: String = ""
    private var videoURL: String = ""
    private var command: String = ""
    /**
     * Assigned unconditionally in onCreate before any branch runs, so callTVActionAPI can read it
     * without an initialization check.
     */
    private lateinit var webActionAPI: String
    private var screenLock: Boolean = false
    private var apkURL: String = ""
    /**
     * Created in downloadFile before the permission check starts, so the listener that calls
     * enqueueDownload finds it initialized.
     */
    lateinit var downloadController: DownloadController
    private lateinit var sharedPreferences: SharedPreferences
    private var token = ""
    private var userId = ""
    /**
     * Filled from Constants.getNetworkIP in the network branch of onCreate and read later by
     * postDeviceID for the tracking request.
     */
    private var ip = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // Login state, stored IP, push token, school ID and device name are all read from this one
        // preferences file by the methods below.
        sharedPreferences = getSharedPreferences("AUTO_VIDEO_PLAYER_PREFERENCES", Context.MODE_PRIVATE)
        val isLoggedIn = sharedPreferences.getBoolean("IS_LOGGED_IN", false)
        // Each extra is copied only when present, so a field keeps its empty or false default when
        // its key is missing.
        if (intent != null) {
            if (intent.hasExtra("IS_FROM_NOTIFICATION")) {
                isFromNotification = intent.getBooleanExtra("IS_FROM_NOTIFICATION", false)
            }
            if (intent.hasExtra("NOTIFICATION_TITLE")) {
                title = intent.getStringExtra("NOTIFICATION_TITLE").toString()
            }
            if (intent.hasExtra("NOTIFICATION_DESCRIPTION")) {
                description = intent.getStringExtra("NOTIFICATION_DESCRIPTION").toString()
            }
            if (intent.hasExtra("NOTIFICATION_IMAGE_URL")) {
                imageURL = intent.getStringExtra("NOTIFICATION_IMAGE_URL").toString()
            }
            if (intent.hasExtra("NOTIFICATION_VIDEO_URL")) {
                videoURL = intent.getStringExtra("NOTIFICATION_VIDEO_URL").toString()
            }
            if (intent.hasExtra("NOTIFICATION_COMMAND")) {
                command = intent.getStringExtra("NOTIFICATION_COMMAND").toString()
            }
            if (intent.hasExtra("apk_url")) {
                apkURL = intent.getStringExtra("apk_url").toString()
            }
        }

        // Translates the notification command into the TV endpoint name sent later as the action.
        // For example, "Sleep" becomes "WEB_StartTermSleepAPI". Any other value, including "App
        // Update" or no command, gives an empty string, and that empty string routes to plain
        // navigation below.
        webActionAPI = when (command) {
            "Restart" -> {
                "WEB_RequestRebootAPI"
            }

            "Sleep" -> {
                "WEB_StartTermSleepAPI"
            }

            "WakeUp" -> {
                "WEB_SystemWakeUpAPI"
            }

            "PowerOff" -> {
                "WEB_RequestPowerDownAPI"
            }

            "Switch" -> {
                "WEB_SwitchPageForPcCam"
            }

            else -> {
                ""
            }
        }
        // Checked before webActionAPI because "App Update" maps to an empty action and would
        // otherwise fall into the navigation branch.
        if (command == "App Update") {
            // Requires a non-empty URL containing ".apk". Otherwise only a toast is shown and the
            // activity stays on the splash layout.
            if (apkURL.isNotEmpty() && apkURL.contains(".apk")) {
                downloadFile(apkURL)
            } else {
                Toast.makeText(this, "Can't update the app, App URL not found.", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (webActionAPI.isEmpty()) {
                // The delay is 1000 ms on a normal launch and 100 ms when opened from a
                // notification. The activity finishes right after starting the next screen, so
                // back navigation does not return to the splash.
                Handler(Looper.getMainLooper()).postDelayed({
                    val intent: Intent
                    if (isLoggedIn) {
                        intent = Intent(this, DashboardActivity::class.java)
                    } else {
                        intent = Intent(this, LoginActivity::class.java)
                    }
                    // Only the title, description, image and video extras are forwarded. The
                    // command and APK URL stay in this activity.
                    if (isFromNotification) {
                        intent.putExtra("NOTIFICATION_TITLE", title)
                        intent.putExtra("NOTIFICATION_DESCRIPTION", description)
                        intent.putExtra("NOTIFICATION_IMAGE_URL", imageURL)
                        intent.putExtra("NOTIFICATION_VIDEO_URL", videoURL)
                        intent.putExtra("IS_FROM_NOTIFICATION", true)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (screenLock) {
                            intent.addCategory(Intent.CATEGORY_HOME)
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                        }
                    }
                    startActivity(intent)
                    finish()
                }, if (!isFromNotification) 1000L else 100L)
            } else {
                // A changed network IP forces the device to be re-registered through postDeviceID
                // before the session call. For example, with no stored IP_ADDRESS, oldIP is "" and
                // any real IP differs, so postDeviceID runs first.
                val oldIP = sharedPreferences.getString("IP_ADDRESS", "").toString()
                ip = Constants.getNetworkIP(this)
                // Check if network is available
                if (Constants.isNetworkAvailable(this)) {
                    if (oldIP != ip) {
                        postDeviceID()
                    } else {
                        callSessionIDAPI()
                    }
                }
            }
        }
    }

    private fun downloadFile(apkUrl: String) {
        // The controller is built before Dexter asks for storage read and write permissions.
        downloadController = DownloadController(this, apkUrl)
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // Runs once Dexter has checked both permissions, and starts the download
                    // through the controller built above.
                    downloadController.enqueueDownload()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?, token: PermissionToken?
                ) {
                }

            }).check()
    }

    /**
     * POST DEVICE ID
     */
    private fun postDeviceID() {
        // The push token, school ID and device name are read fresh from preferences for each
        // tracking request.
        val token = sharedPreferences.getString("PUSHY_ME_TOKEN", "").toString()
        val userId = sharedPreferences.getString("SCHOOL_ID", "").toString()
        val deviceName = sharedPreferences.getString("DEVICE_NAME", "").toString()

        val retrofit = RetrofitClient.getRetrofitClient()
        val api = retrofit.create(APIInterface::class.java)
        val trackingInsertRequestDO = TrackingInsertRequestDO(
            userId, deviceName, token, ip
        )

        val call = api.trackingInsert(
            trackingInsertRequestDO
        )

        call.enqueue(object : Callback<TrackingInsertResponseDO> {
            override fun onResponse(
                call: Call<TrackingInsertResponseDO>,
                response: Response<TrackingInsertResponseDO>
            ) {
                // Only a successful tracking insert continues the chain. A failed one shows a
                // toast and the TV command is never sent.
                if (response.isSuccessful) {
                    callSessionIDAPI()
                } else {
                    Toast.makeText(this@SplashScreenActivity, "IP address update failure.", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onFailure(call: Call<TrackingInsertResponseDO>, t: Throwable) {
                Log.d("TrackingInsert", t.message + "\n" + t.cause)
                Toast.makeText(this@SplashScreenActivity, t.message + "\n" + t.cause, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    private fun callSessionIDAPI() {
        // Uses the TV-side Retrofit client, unlike the tracking and credentials calls, which use
        // getRetrofitClient.
        val retrofit = RetrofitClient.getRetrofitClientToHandleTV()
        val api = retrofit.create(APIInterface::class.java)
        val call = api.requestSessionIDAPI(
            "application/json", "WEB_RequestSessionIDAPI"
        )
        call.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                if (response.isSuccessful) {
                    // A missing header becomes an empty string, so the check below reports "Cookie
                    // not found" instead of parsing null.
                    val value = response.headers()["Set-Cookie"] ?: ""

                    // Session ID is the value of the first cookie pair
                    if (value.isNotEmpty()) {
                        // Takes the value of the first name=value pair. For example,
                        // "SessionID=abc123; Path=/" splits on ";" to "SessionID=abc123", and
                        // splitting that on "=" gives "abc123".
                        val parts = value.split(";").toTypedArray()
                        val sessionID = parts[0].split("=").toTypedArray()[1]
                        getDeviceCredentials(sessionID)
                    } else {
                        Toast.makeText(this@SplashScreenActivity, "Cookie not found", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@SplashScreenActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                Toast.makeText(this@SplashScreenActivity, t.message + "\n" + t.cause, Toast.LENGTH_SHORT)
                    .show()
            }

        })
    }

    private fun getDeviceCredentials(sessionID: String) {
        // Stores the token and user ID in the activity fields, overwriting earlier values, then
        // sends them to fetch the device login.
        token = sharedPreferences.getString("PUSHY_ME_TOKEN", "").toString()
        userId = sharedPreferences.getString("SCHOOL_ID", "").toString()

        val retrofit = RetrofitClient.getRetrofitClient()
        val api = retrofit.create(APIInterface::class.java)
        val call = api.getDeviceCredentials(
            userId, token
        )

        call.enqueue(object : Callback<DeviceCredentialsResponse> {
            override fun onResponse(
                call: Call<DeviceCredentialsResponse>,
                response: Response<DeviceCredentialsResponse>
            ) {
                if (response.isSuccessful) {
                    val model = response.body()
                    // Only the first credentials entry is used. An empty list or null body stops
                    // the chain with a toast.
                    if (model != null && model.data.isNotEmpty()) {
                        val datum: List<Datum> = model.data
                        callCertificateAPI(
                            sessionID, datum[0].deviceUserName, datum[0].devicePass
                        )
                    } else Toast.makeText(
                        this@SplashScreenActivity, "Device credentials not found", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this@SplashScreenActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<DeviceCredentialsResponse>, t: Throwable) {
                Toast.makeText(this@SplashScreenActivity, t.message + "\n" + t.cause, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    private fun callCertificateAPI(sessionID: String, deviceUser: String, devicePass: String) {
        val retrofit = RetrofitClient.getRetrofitClientToHandleTV()
        val api = retrofit.create(APIInterface::class.java)
        val tvAdminDO = TVAdminDO(deviceUser, devicePass)
        // The session ID is sent twice: as a "SessionID=" cookie value and as a separate argument,
        // along with the device username and password in the body.
        val call = api.requestCertificateAPI(
            "SessionID=$sessionID",
            "application/json",
            "WEB_RequestCertificateAPI",
            sessionID,
            tvAdminDO
        )
        call.enqueue(object : Callback<RequestCertificateResponseDO?> {
            override fun onResponse(
                call: Call<RequestCertificateResponseDO?>, response: Response<RequestCertificateResponseDO?>
            ) {
                if (response.isSuccessful) {
                    val responseDO = response.body()
                    // A null body, null data or empty data all stop the chain with the same toast,
                    // before any parsing happens.
                    if (responseDO == null || responseDO.data == null || responseDO.data!!.isEmpty()) {
                        Toast.makeText(this@SplashScreenActivity, "acCSRF Token not found", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        if (responseDO.data != null) {
                            // Token is the quoted value after the first colon
                            val acCSRFToken = responseDO.data!!.split(":")[1]
                            callTVActionAPI(
                                acCSRFToken.substring(1, acCSRFToken.length - 2), sessionID
                            )
                        }
                    }
                } else {
                    Toast.makeText(this@SplashScreenActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<RequestCertificateResponseDO?>, t: Throwable) {
                Toast.makeText(this@SplashScreenActivity, t.message + "\n" + t.cause, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    /**
     * Sends the endpoint name chosen in onCreate with the CSRF token in the body and the session
     * ID as a cookie.
     */
    private fun callTVActionAPI(acCSRFToken: String, sessionID: String) {
        val retrofit = RetrofitClient.getRetrofitClientToHandleTV()
        val api = retrofit.create(APIInterface::class.java)
        val data = Data(acCSRFToken)
        val call = api.tvActionWithPowerAPI(
            "SessionID=$sessionID",
            "application/json",
            webActionAPI,
            data
        )
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) {
                    Toast.makeText(
                        this@SplashScreenActivity, "Command executed successfully", Toast.LENGTH_SHORT
                    ).show()
                    // The activity finishes on success, on an HTTP error and on a network failure,
                    // so a command launch always closes after this last call.
                    finish()
                } else {
                    Toast.makeText(this@SplashScreenActivity, response.message(), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                Toast.makeText(this@SplashScreenActivity, t.message + "\n" + t.cause, Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        })
    }
}
