/*
 * Drives a three-step exchange with a TV's local web API and shows every request and response in a
 * scrolling text view. A button click sets strIP, either from the saved IP_ADDRESS preference or
 * the loopback address, and calls callSessionIDAPI. Its success handler takes the session ID from
 * the Set-Cookie header and passes it to callCertificateAPI, whose success handler pulls a token
 * out of the response data and passes it with the same session ID to callTVActionAPI. Each step
 * builds its own Retrofit service for strIP, and the callbacks add to the shared strData log
 * before copying it into tvReqRes.
 */
package com.nortedor.dm.screens

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.nortedor.dm.R
import com.nortedor.dm.model.Data
import com.nortedor.dm.model.RequestCertificateResponseDO
import com.nortedor.dm.model.TVAdminDO
import com.nortedor.dm.retrofit.APIInterface
import com.nortedor.dm.retrofit.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DemoActivity : FragmentActivity() {

    /**
     * Action name that callTVActionAPI sends as its web-action argument; the session and
     * certificate calls pass their action names inline.
     */
    private val webActionAPI = "WEB_StartTermSleepAPI"

    private lateinit var tvReqRes: TextView
    private lateinit var btnCheck: Button
    private lateinit var btnCheckStatic: Button
    /**
     * Host handed to RetrofitClient by all three steps; it is set by a button click before the
     * chain starts, so the later steps reuse the host chosen at that click.
     */
    private var strIP: String? = null
    /**
     * Running log of the exchange; the session step's success handler restarts it, and every other
     * handler appends to it before copying it to tvReqRes.
     */
    private var strData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)

        tvReqRes = findViewById(R.id.tvReqRes)
        btnCheck = findViewById(R.id.btnCheck)
        btnCheckStatic = findViewById(R.id.btnCheckStatic)

        val sharedPreferences = getSharedPreferences(
            "AUTO_VIDEO_PLAYER_PREFERENCES", MODE_PRIVATE
        )

        // Lets the log view scroll once the accumulated output grows taller than the view.
        tvReqRes.movementMethod = ScrollingMovementMethod()

        btnCheck.setOnClickListener {
            // The host is read again on every click, so a changed preference is picked up; a
            // missing key yields the empty default.
            strIP = sharedPreferences.getString(
                "IP_ADDRESS", ""
            ).toString()

            callSessionIDAPI()
        }

        btnCheckStatic.setOnClickListener {
            // Targets the loopback address instead of the saved preference.
            strIP = "127.0.0.1"

            callSessionIDAPI()
        }
    }

    private fun callSessionIDAPI() {
        // Shows the log left from the previous run while the new request is pending.
        tvReqRes.text = strData

        val apiInterface = RetrofitClient.getRetrofitClientToHandleTV(strIP).create(
            APIInterface::class.java
        )
        val call = apiInterface.requestSessionIDAPI(
            "application/json",
            "WEB_RequestSessionIDAPI"
        )
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Assignment rather than append, so a successful session reply starts a fresh log;
                // the failure handler below appends to the old one instead.
                strData = "\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Response Headers:\n"+response.headers()
                strData += "\n Response:\n"+response.body()

                tvReqRes.text = strData

                if (response.isSuccessful) {
                    // check for cookies. If found call request certificate api
                    val cookies = response.headers()["Set-Cookie"] ?: ""
                    // The session ID is the value of the first cookie pair, e.g. "SessionID=abc;
                    // Path=/" gives "SessionID=abc" after the first split and "abc" after the
                    // second; with no Set-Cookie header the empty fallback takes the else branch.
                    if (cookies.isNotEmpty()) {
                        // call certificate api
                        callCertificateAPI(cookies.split(";")[0].split("=")[1])

                        Toast.makeText(
                            this@DemoActivity,
                            "Cookie: $cookies",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@DemoActivity,
                            "Cookie not found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // On a failed request the URL, headers and error are appended to the log and the chain
            // stops here.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                strData += "\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Error:\n"+t.message+"; "+t.cause

                tvReqRes.text = strData
            }

        })
    }

    /**
     * Posts the admin credentials with the session ID, passed both as a SessionID cookie value and
     * as a separate argument, and on a non-empty data field extracts the token for the action
     * step.
     */
    private fun callCertificateAPI(sessionID: String) {
        val apiInterface = RetrofitClient.getRetrofitClientToHandleTV(strIP).create(
            APIInterface::class.java
        )

        val tvAdminDO = TVAdminDO(
            "admin",
            "<TV_ADMIN_PASSWORD>"
        )

        val call = apiInterface.requestCertificateAPI(
            "SessionID=$sessionID",
            "application/json",
            "WEB_RequestCertificateAPI",
            sessionID,
            tvAdminDO
        )
        call.enqueue(object : Callback<RequestCertificateResponseDO> {
            override fun onResponse(call: Call<RequestCertificateResponseDO>, response: Response<RequestCertificateResponseDO>) {
                strData += "\n\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Request:\n"+response.raw().request()
                strData += "\n Response Headers:\n"+response.headers()
                strData += "\n Response:\n"+response.body()

                tvReqRes.text = strData

                if (response.isSuccessful) {
                    val body = response.body()

                    // A null body, null data or an empty string all fall to the not-found branch.
                    if (body?.data?.isNotEmpty() == true) {
                        Toast.makeText(
                            this@DemoActivity,
                            "acCSRFToken: ${body.data ?: "Not Found"}",
                            Toast.LENGTH_SHORT
                        ).show()

                        // call tv action api
                        body.data?.let {
                            // Takes the text after the first colon and drops its first character
                            // and last two, e.g. data {"t":"xyz"} splits to "xyz"} of length 6,
                            // and substring(1, 4) gives xyz.
                            val length = it.split(":")[1].length
                            callTVActionAPI((it.split(":")[1]).substring(1, length - 2), sessionID)
                        }
                    } else {
                        Toast.makeText(
                            this@DemoActivity,
                            "acCSRFToken not found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // A non-2xx reply shows the HTTP status message and ends the chain without
                    // calling the action step.
                    Log.d("WEB_RequestCertificateAPI", response.message())

                    Toast.makeText(
                        this@DemoActivity,
                        response.message(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<RequestCertificateResponseDO>, t: Throwable) {
                strData += "\n\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Request:\n"+call.request()
                strData += "\n Error:\n"+t.message+"; "+t.cause

                tvReqRes.text = strData

                Toast.makeText(
                    this@DemoActivity,
                    "${t.message}\n${t.cause}",
                    Toast.LENGTH_SHORT
                ).show()
            }

        })
    }

    /**
     * Last step: sends webActionAPI with the token wrapped in Data and the session ID as a cookie;
     * the outcome only updates the log and a toast.
     */
    private fun callTVActionAPI(acCSRFToken: String, sessionID: String) {
        val apiInterface = RetrofitClient.getRetrofitClientToHandleTV(strIP).create(
            APIInterface::class.java
        )

        val call = apiInterface.tvActionWithPowerAPI(
            "SessionID=$sessionID",
            "application/json",
            webActionAPI,
            Data(
                acCSRFToken
            )
        )

        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                strData += "\n\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Request:\n"+response.raw().request()
                strData += "\n Response Headers:\n"+response.headers()
                strData += "\n Response:\n"+response.body()

                tvReqRes.text = strData

                // Any 2xx code counts as success; the response body is logged but not inspected.
                if (response.isSuccessful) {
                    Toast.makeText(
                        this@DemoActivity,
                        "Command executed successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@DemoActivity,
                        response.message(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                strData += "\n\nFull URL:\n"+call.request().url()
                strData += "\n Request Headers:\n"+call.request().headers()
                strData += "\n Request:\n"+call.request()
                strData += "\n Error:\n"+t.message+"; "+t.cause

                tvReqRes.text = strData

                Toast.makeText(
                    this@DemoActivity,
                    "${t.message}\n${t.cause}",
                    Toast.LENGTH_SHORT
                ).show()
            }

        })
    }
}
