/*
 * Shows content passed in the launching intent's NOTIFICATION_* extras, then closes itself: a
 * video plays full screen, while a title with a description or an image appears in a top dialog.
 * On first launch, or when the network IP differs from the stored one, it first gets a Pushy token
 * on an IO coroutine and saves it with the IP in shared preferences. It then posts the token with
 * the SCHOOL_ID, DEVICE_NAME and IP preferences through Retrofit, and shows the content from the
 * post's callbacks. Showing content also cancels and re-arms a repeating broadcast alarm to
 * AlarmReceiver. The ExoPlayer instance is created and released across the lifecycle callbacks
 * according to API level.
 */
package com.nortedor.dm.screens

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.Presentation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.nortedor.dm.R
import com.nortedor.dm.model.TrackingInsertRequestDO
import com.nortedor.dm.model.TrackingInsertResponseDO
import com.nortedor.dm.receiver.AlarmReceiver
import com.nortedor.dm.retrofit.APIInterface
import com.nortedor.dm.retrofit.RetrofitClient
import com.nortedor.dm.service.BackgroundService
import com.nortedor.dm.shared.Constants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import me.pushy.sdk.Pushy
import me.pushy.sdk.util.exceptions.PushyException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : FragmentActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var imageView: ImageView
    private lateinit var playerView: StyledPlayerView
    /**
     * Null whenever no player exists; initPlayer sets it, releasePlayer clears it, and onResume
     * uses null to decide whether to build one.
     */
    private var mPlayer: ExoPlayer? = null
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Read from preferences in onCreate and compared together with oldIP, so a token counts as
     * posted only for the IP it was posted from.
     */
    private var isTokenPosted = false
    private lateinit var ivClose: ImageView
    /**
     * Holds the IP stored at registration or at the last successful post; onResponse updates it in
     * memory as well as in preferences.
     */
    private lateinit var oldIP: String

    companion object {
        private var presentation: Presentation? = null

        /**
         * Schedules a wall-clock (RTC) alarm that fires now and then every 2000 ms, broadcasting
         * to AlarmReceiver with action ALARM_RECEIVER and request code 0. cancelPreviousAlarm
         * rebuilds the same component, action and code so that it matches this PendingIntent.
         */
        fun setAlarm(context: Context) {
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = "ALARM_RECEIVER"
            // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT
            // instead.
            val alarmIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmMgr.setRepeating(
                AlarmManager.RTC, System.currentTimeMillis(),
                2000, alarmIntent
            )
        }
    }

    /**
     * Empty means the matching extra was absent; setUI branches on which of these are non-empty.
     */
    private var title: String = ""
    private var description: String = ""
    private var imageURL: String = ""
    private var videoURL: String = ""
    private var token: String = ""
    private var deviceName: String = ""
    private var userId: String = ""
    var ip: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks the Pushy SDK to start listening before the layout is set up.
        Pushy.listen(this)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)
        imageView = findViewById(R.id.imageView)
        playerView = findViewById(R.id.playerView)
        ivClose = findViewById(R.id.ivClose)

        // An extra that is present but holds null becomes the text "null" through toString(), and
        // that text counts as non-empty later.
        if (intent != null) {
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
        }

        // The player is released before finish so its decoder and network resources are not held
        // by a finishing activity.
        ivClose.setOnClickListener {
            releasePlayer()
            finish()
        }

        sharedPreferences =
            getSharedPreferences(
                "AUTO_VIDEO_PLAYER_PREFERENCES",
                Context.MODE_PRIVATE
            )
        isTokenPosted = sharedPreferences.getBoolean("IS_TOKEN_POSTED", false)
        oldIP = sharedPreferences.getString("IP_ADDRESS", "").toString()
        ip = Constants.getNetworkIP(this)

        // Fast path only when the token was already posted from this same network IP. Otherwise
        // registration and the post run first, and setUI is reached only from the post's
        // callbacks.
        if (isTokenPosted && oldIP == ip) {
            setUI()
        } else {
            // Runs on Main, so getTokenFromPushy's toasts run on the UI thread, while its await
            // suspends instead of blocking. With no network, nothing on this path reaches setUI.
            CoroutineScope(Dispatchers.Main).launch {
                if (Constants.isNetworkAvailable(this@DashboardActivity)) {
                    getTokenFromPushy()
                }
            }
        }
        releasePlayer()
        // Starts BackgroundService only if no running service has its class name.
        if (!isBackgroundServiceRunning(BackgroundService::class.java)) {
            startService(Intent(this, BackgroundService::class.java))
        }
    }

    /**
     * Re-arms the alarm and picks what to show. The alarm is set in finally, so it is armed even
     * when cancelling the old one throws.
     */
    private fun setUI() {
        try {
            cancelPreviousAlarm(this)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            setAlarm(this)
            // A video takes priority over every other field: only the player and spinner are
            // shown, and playback itself comes from the player built in onStart or onResume.
            if (videoURL.isNotEmpty()) {
                progressBar.visibility = View.VISIBLE
                playerView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            } else {
                // The dialog needs both title and description, or an image. For example, title "A"
                // with an empty description and no image falls through to finish().
                if ((title.isNotEmpty() && description.isNotEmpty()) || imageURL.isNotEmpty()) {
                    progressBar.visibility = View.GONE
                    playerView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    showAlertDialog()
                } else {
                    progressBar.visibility = View.GONE
                    playerView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    finish()
                }
            }
        }
    }

    /**
     * Builds the dialog from dialog_notification, hiding each view whose field is empty. It is not
     * cancelable, so Back does not close it; only OK or the timer dismisses it and finishes the
     * activity.
     */
    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_notification, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        val ivPicture = view.findViewById<ImageView>(R.id.ivPicture)
        val btnOK = view.findViewById<Button>(R.id.btnOK)
        builder.setView(view)
        if (title.isNotEmpty()) tvTitle.text = title else tvTitle.visibility = View.GONE
        if (description.isNotEmpty()) tvDescription.text =
            description else tvDescription.visibility = View.GONE
        if (imageURL.isNotEmpty()) {
            // Loaded with no disk cache, so each showing fetches the image again, with
            // place_holder displayed until it arrives.
            Glide.with(this)
                .load(imageURL)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerInside()
                .placeholder(R.drawable.place_holder)
                .into(ivPicture)
        } else ivPicture.visibility = View.GONE
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        btnOK.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
        // Closes the dialog and the activity after 8000 ms if OK is not pressed; the 1000 ms ticks
        // do nothing.
        object : CountDownTimer(8000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                alertDialog.dismiss()
                finish()
            }
        }.start()
        // Gravity and size are applied after show() to the dialog's window: full width, wrapped
        // height, pinned to the top.
        alertDialog.show()
        alertDialog.window?.setGravity(Gravity.TOP)
        alertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Registers with Pushy only when not already registered, waiting on the IO job so the token is
     * stored before it is read back below.
     */
    private suspend fun getTokenFromPushy() {
        if (!Pushy.isRegistered(this)) {
            CoroutineScope(Dispatchers.IO).async {
                var registerToken: String = ""
                try {
                    // On PushyException registerToken stays "", and that empty string is still
                    // saved together with the current IP.
                    registerToken = Pushy.register(this@DashboardActivity).toString()
                } catch (e: PushyException) {
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(this@DashboardActivity, e.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                val editor = sharedPreferences.edit()
                editor.putString("PUSHY_ME_TOKEN", registerToken)
                editor.putString("IP_ADDRESS", ip)
                editor.apply()
            }.await()
        }

        // The token is read from preferences on both paths: the newly registered one, or the one
        // stored earlier.
        token = sharedPreferences.getString("PUSHY_ME_TOKEN", "").toString()
        userId = sharedPreferences.getString("SCHOOL_ID", "").toString()
        deviceName = sharedPreferences.getString("DEVICE_NAME", "").toString()
        // Nothing to post when the token is missing, or already posted from this IP
        if (token.isEmpty() || (isTokenPosted && oldIP == ip)) {
            // Returning here skips postDeviceID, so setUI is not called on this path.
            Toast.makeText(this, getString(R.string.token_not_available), Toast.LENGTH_SHORT)
                .show()
            return
        }
        Toast.makeText(this, "Token is $token", Toast.LENGTH_SHORT).show()
        postDeviceID()
    }

    /**
     * Sends userId, deviceName, token and ip asynchronously; Retrofit on Android runs these
     * callbacks on the main thread, where the UI updates are made.
     */
    private fun postDeviceID() {
        val apiInterface =
            RetrofitClient.getRetrofitClient().create(APIInterface::class.java)
        val request: TrackingInsertRequestDO =
            TrackingInsertRequestDO(userId, deviceName, token, ip)
        val call: Call<TrackingInsertResponseDO> = apiInterface.trackingInsert(request)
        call.enqueue(object : Callback<TrackingInsertResponseDO> {
            override fun onResponse(
                call: Call<TrackingInsertResponseDO>,
                response: Response<TrackingInsertResponseDO>
            ) {
                if (response.isSuccessful) {
                    Log.d("TrackingInsert", getString(R.string.success))
                    Toast.makeText(
                        this@DashboardActivity,
                        getString(R.string.token_posted_successfully),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Marks the token as posted for this IP, so the next launch from the same IP
                    // takes the fast path in onCreate.
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("IS_TOKEN_POSTED", true)
                    editor.putString("IP_ADDRESS", ip)
                    oldIP = ip
                    editor.apply()
                } else {
                    Log.d("TrackingInsert", response.message())
                    Toast.makeText(
                        this@DashboardActivity,
                        "Error " + response.code() + " : " + response.message(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Runs after both a successful and an unsuccessful HTTP response, and from
                // onFailure. A video keeps the player that onStart built.
                setUI()
            }

            // Reached when the request could not complete or its response could not be read; the
            // message and cause are shown, then content is displayed anyway.
            override fun onFailure(call: Call<TrackingInsertResponseDO>, t: Throwable) {
                Log.d("TrackingInsert", "${t.message}" + "\n" + t.cause)
                Toast.makeText(
                    this@DashboardActivity,
                    "${t.message}" + "\n" + t.cause,
                    Toast.LENGTH_SHORT
                ).show()
                setUI()
            }
        })
    }

    /**
     * Plays the video as soon as it is prepared. The listener ties the spinner to loading state
     * and closes the activity once playback ends.
     */
    private fun initPlayer() {
        mPlayer = ExoPlayer.Builder(this).build()
        playerView.player = mPlayer
        mPlayer?.playWhenReady = true
        mPlayer?.setMediaSource(buildMediaSource())
        mPlayer?.prepare()
        mPlayer?.addListener(object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
                if (isLoading)
                    progressBar.visibility = View.VISIBLE
                else
                    progressBar.visibility = View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                if (playbackState == Player.STATE_ENDED) {
                    releasePlayer()
                    finish()
                }
            }
        })
    }

    /**
     * From API 24 (N) the player lives from onStart to onStop, so it keeps playing while visible
     * but not focused, as in multi-window.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            if (videoURL.isNotEmpty()) {
                initPlayer()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Before N the player lives from onResume to onPause. The null check keeps onResume from
        // building a second player after onStart already built one.
        if (Util.SDK_INT < Build.VERSION_CODES.N || mPlayer == null) {
            if (videoURL.isNotEmpty()) {
                initPlayer()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Nulling after release lets later calls return early and lets onResume build a fresh player.
     */
    private fun releasePlayer() {
        if (mPlayer == null) {
            return
        }
        mPlayer?.release()
        mPlayer = null
    }

    /**
     * Streams a single progressive file over HTTP from videoURL; an empty URL is never reached
     * here, because initPlayer runs only for a non-empty videoURL.
     */
    private fun buildMediaSource(): MediaSource {
        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(videoURL))
        return mediaSource
    }

    private fun isBackgroundServiceRunning(serviceClass: Class<BackgroundService>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE puts no limit on the list. Since API 26 this call returns only the
        // caller's own services, which is enough for this check.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Recreates a PendingIntent equal to the one setAlarm used, then cancels both the alarm and
     * the PendingIntent itself so the next setAlarm starts fresh.
     */
    private fun cancelPreviousAlarm(context: Context) {
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "ALARM_RECEIVER"
        val alarmIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmMgr = context.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(alarmIntent)
        alarmIntent.cancel()
    }
}
