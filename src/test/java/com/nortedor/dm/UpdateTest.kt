package com.nortedor.dm

import android.Manifest.permission
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.nortedor.dm.screens.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {

    private fun update(vararg extras: Pair<String, String>) =
        start(SplashScreenActivity::class.java, "NOTIFICATION_COMMAND" to "App Update", *extras)

    @Test
    fun appUpdateDownloadsTheApkAndOpensTheInstallerWhenDone() {
        shadowOf(app).grantPermissions(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
        update("apk_url" to backend.url + "app-1.2.apk")
        shadowOf(Looper.getMainLooper()).idle()

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(backend.url + "app-1.2.apk", request.uri.toString())
        assertEquals("update.apk", request.destination.lastPathSegment)
        assertEquals(app.getString(R.string.title_file_download), request.title)
        assertEquals(app.getString(R.string.downloading), request.description)

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.nortedor.dm.provider/downloads/update.apk", installer.data.toString())
    }

    @Test
    fun appUpdateWithoutAnApkUrlSaysSo() {
        update()
        assertEquals("Can't update the app, App URL not found.", ShadowToast.getTextOfLatestToast())
    }
}
