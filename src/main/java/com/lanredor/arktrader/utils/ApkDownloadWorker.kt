/*
 * A WorkManager worker whose doWork runs on a background thread, which is what allows the blocking
 * OkHttp call. The DownloadManager id is passed on through AppManager.downloadID and through the
 * broadcast.
 */
package com.lanredor.arktrader.utils

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lanredor.arktrader.data.AppManager
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the APK at "APK_URL" into the app's downloads folder, records it with the DownloadManager
 * and announces the finished download, which AppManager's receiver hands on to installAPK.
 */
class ApkDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // With no URL in the input data, the work fails at once.
        val apkUrl = inputData.getString("APK_URL") ?: return Result.failure()
        // The file name is fixed, so each run overwrites the previous APK.
        val apkFile = File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ArkTrader.apk")
        // Runs synchronously; a failed response returns failure before the file is opened.
        OkHttpClient().newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
            if (!response.isSuccessful) return Result.failure()
            apkFile.outputStream().use { response.body()!!.byteStream().copyTo(it) }
        }
        val downloadManager = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Registers the file that is already written; the two false flags keep it out of the media
        // scanner and show no notification.
        val downloadId = downloadManager.addCompletedDownload(
            apkFile.name, apkUrl, false, "application/vnd.android.package-archive",
            apkFile.path, apkFile.length(), false
        )
        AppManager.instance.downloadID = downloadId
        applicationContext.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(applicationContext.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId)
        )
        return Result.success()
    }
}
