/*
 * Turns an incoming broadcast into a launch of this app's leanback launcher activity, copying
 * title, description, image_url, video_url and command into NOTIFICATION_* extras (each empty when
 * absent), passing apk_url through, and setting IS_FROM_NOTIFICATION. Nothing starts when the
 * context is null or the package has no leanback launch intent.
 */
package com.nortedor.dm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        /*------------- Getting data from intent -------------*/
        var title = ""
        var description = ""
        var videoUrl = ""
        var imageUrl = ""
        var command = ""
        if (intent != null && intent.hasExtra("title")) {
            // If the key exists but maps to a null or non-string value, getStringExtra returns
            // null and toString turns it into the text "null" rather than an empty string; the
            // same holds for the four extras below.
            title = intent.getStringExtra("title").toString()
        }

        if (intent != null && intent.hasExtra("description")) {
            description = intent.getStringExtra("description").toString()
        }

        if (intent != null && intent.hasExtra("image_url")) {
            imageUrl = intent.getStringExtra("image_url").toString()
        }

        if (intent != null && intent.hasExtra("video_url")) {
            videoUrl = intent.getStringExtra("video_url").toString()
        }

        if (intent != null && intent.hasExtra("command"))
            command = intent.getStringExtra("command").toString()

        /*------------- Starting activity -------------*/
        val packageManager = context?.packageManager
        val launchIntent = context?.let { packageManager?.getLeanbackLaunchIntentForPackage(it.packageName) }
        if (launchIntent != null){
            launchIntent.putExtra("IS_FROM_NOTIFICATION", true)
            launchIntent.putExtra("NOTIFICATION_TITLE", title)
            launchIntent.putExtra("NOTIFICATION_DESCRIPTION", description)
            launchIntent.putExtra("NOTIFICATION_IMAGE_URL", imageUrl)
            launchIntent.putExtra("NOTIFICATION_VIDEO_URL", videoUrl)
            launchIntent.putExtra("NOTIFICATION_COMMAND", command)
            // Unlike the other extras, apk_url is not defaulted, so it is null on the launch
            // intent when absent.
            launchIntent.putExtra("apk_url", intent?.getStringExtra("apk_url"))
            // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
            // finishes any activities above an existing instance of the target.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent.action = Intent.ACTION_MAIN
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            launchIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            context?.startActivity(launchIntent)
        }
    }
}
