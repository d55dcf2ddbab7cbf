/*
 * Exercises the self-update path under Robolectric. The current server's androidBuild is compared
 * with the app's build, and the offer dialog's positive button opens the APK URL in a view intent.
 * downloadAPK either hands the file to the installer or, without install permission, opens the
 * unknown-sources settings. ShadowDownloadProvider lets a completed download resolve to a file
 * Uri, which the installer test reads back.
 */
package com.lanredor.arktrader

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanredor.arktrader.data.repository.ServersRepository
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager

/** The device's download provider, which Robolectric lacks: a finished download's file by its id. */
@Implements(DownloadManager::class)
class ShadowDownloadProvider : ShadowDownloadManager() {
    /**
     * Gives null for an id with no completed download; otherwise wraps that download's path in a
     * file Uri.
     */
    @Implementation
    fun getUriForDownloadedFile(id: Long): Uri? = getCompletedDownload(id)?.let { Uri.fromFile(File(it.path)) }
}

/**
 * Applies the shadow to every test in this class, so the app's DownloadManager calls reach it.
 */
@Config(shadows = [ShadowDownloadProvider::class])
class AppUpdateTest : AppTest() {

    @Test
    fun aNewerBuildOfTheServerIsOfferedAndDownloadOpensIt() {
        val main = startMainActivity()
        ServersRepository.currentServer.androidURL = server.url + "ArkTrader.apk"
        // At 2068 no dialog appears, while 2069 below gets one; FormattingTest shows the app's own
        // build string is 2068, so an equal build is not offered.
        ServersRepository.currentServer.androidBuild = "2068"
        app.checkIfUpdateAvilable()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        ServersRepository.currentServer.androidBuild = "2069"
        app.checkIfUpdateAvilable()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var opened: Intent? = null
        // The view intent is not there right after the click, so the condition given to idleUntil
        // polls the activity's started intents.
        idleUntil { opened = shadowOf(main).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals(server.url + "ArkTrader.apk", opened!!.dataString)
    }

    @Test
    fun theDownloadedApkIsHandedToTheInstaller() {
        // A SynchronousExecutor makes work that the download enqueues run on the calling thread
        // instead of a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        startMainActivity()
        val apk = byteArrayOf(0x50, 0x4b, 3, 4)
        server.files["/ArkTrader.apk"] = apk
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        app.downloadAPK(server.url + "ArkTrader.apk")
        var install: Intent? = null
        idleUntil { install = shadowOf(context).nextStartedActivity; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The data is a file Uri from the shadow above, so its path can be read directly, and its
        // bytes must equal what the server served.
        assertArrayEquals(apk, File(install!!.data!!.path!!).readBytes())
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpen() {
        val main = startMainActivity()
        app.downloadAPK(server.url + "ArkTrader.apk")
        // No waiting is needed here: the settings request is already recorded when downloadAPK
        // returns.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.action)
        assertEquals(ATraderApp.REQUEST_INSTALL_PERMISSION, request.requestCode)
    }
}
