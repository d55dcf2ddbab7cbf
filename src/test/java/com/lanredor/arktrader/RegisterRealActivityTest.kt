/*
 * Opens RegisterRealActivity with a URL, an AppendDetails flag and a title, then checks the
 * toolbar and the page its WebView loads. With "true", the first account's user name and account
 * id are appended as query parameters. With null, the URL is loaded as given, and in Arabic the
 * toolbar's navigation icon changes.
 */
package com.lanredor.arktrader

import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.lanredor.arktrader.data.model.User
import com.lanredor.arktrader.data.repository.UserRepository
import com.lanredor.arktrader.view.RegisterRealActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class RegisterRealActivityTest : AppTest() {

    /**
     * setup() runs create, start and resume, so the WebView has already been told to load before
     * the test reads it.
     */
    private fun open(url: String, appendDetails: String?): RegisterRealActivity {
        val intent = Intent(context, RegisterRealActivity::class.java)
            .putExtra("URL", url).putExtra("AppendDetails", appendDetails).putExtra("IntentTitle", "Open a real account")
        return Robolectric.buildActivity(RegisterRealActivity::class.java, intent).setup().get()
    }

    private fun loadedUrl(activity: RegisterRealActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webview_register)).lastLoadedUrl

    @Test
    fun loadsThePageWithTheFirstAccountsDetails() {
        UserRepository.accounts = arrayListOf(User().apply { userName = "demo"; accountId = "77" }, User().apply { userName = "other" })
        val activity = open("register.example/real/", "true")
        assertEquals("http://register.example/real?username=demo&id=77", loadedUrl(activity))
        assertEquals("Open a real account", activity.supportActionBar!!.title)
        assertEquals("https://register.example/real/", loadedUrl(open("https://register.example/real/", null)))
    }

    @Test
    fun arabicGetsTheForwardIconAndHomeFinishes() {
        // Pushed before open so that the activity is built under Arabic.
        ATraderApp.prefs.push("selectedLanguage", "ar")
        val activity = open("register.example", "false")
        val icon = activity.findViewById<Toolbar>(R.id.toolbar)!!.navigationIcon!!
        assertEquals(R.drawable.ic_forward, shadowOf(icon).createdFromResId)
        // Home returns true and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }
}
