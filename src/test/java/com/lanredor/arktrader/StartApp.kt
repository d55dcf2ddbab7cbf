/*
 * Runs the app as a launched program rather than asserting anything. It seeds five positions over
 * both symbols, points the current server at an in-process Redis and selects one account. It then
 * builds whichever activity the manifest names as launcher and waits for the account data and the
 * feed before dumping the screen. The NATIVE graphics mode and the fixed 360x640dp xhdpi
 * qualifiers make the drawn bitmap real pixels of a known size.
 */
package com.lanredor.arktrader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.fppt.jedismock.RedisServer
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.model.User
import com.lanredor.arktrader.data.repository.ServersRepository
import com.lanredor.arktrader.data.repository.UserRepository
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-ins (the trading API with a few
 * positions, jedis-mock as the Redis server), logs an account in, launches the manifest's launcher
 * activity, prints what its screen shows and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        val redis = RedisServer.newRedisServer().start()
        ServersRepository.currentServer.redisHost = redis.host
        ServersRepository.currentServer.redisPort = redis.bindPort
        server.positions += listOf(
            trade(1, PosType.BUY, 1, 1.0, 1.05), trade(2, PosType.BUY, 1, 2.0, 1.15),
            trade(3, PosType.SELL, 1, 1.5, 1.25), trade(4, PosType.SELL, 2, 0.5, 1990.0),
            trade(5, PosType.BUY, 2, 0.25, 2010.0)
        )
        UserRepository.accounts = arrayListOf(User().apply { id = "1001"; userName = "demo" })
        // Selected before launch; the wait below then expects the subscriber to be running.
        AppManager.instance.setSelectedUserId(UserRepository.accounts)

        // Looked up from the package manager instead of named, so the test follows whatever
        // activity the manifest declares.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Class.forName returns Class<*>, while buildActivity needs an Activity class, hence the
        // unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // visible() attaches the window so the views are laid out, giving the decor view the width
        // and height the bitmap needs.
        val activity = Robolectric.buildActivity(launcher, launch).setup().visible().get()
        // Two GetFS broadcasts and a running subscriber are taken as the sign that the screen is
        // filled.
        idleUntil { broadcasts("com.lanredor.arktrader.GetFS").size >= 2 && AppManager.instance.isJedisRunning }

        println("== ${launcher.simpleName} (live feed subscribed: ${AppManager.instance.isJedisRunning})")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test process.
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved as ${png.absolutePath}")
        redis.stop()
    }

    /**
     * Prints visible TextViews depth-first. A hidden TextView is skipped, but every ViewGroup is
     * walked whatever its visibility, so visible children of a hidden group are still printed.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
