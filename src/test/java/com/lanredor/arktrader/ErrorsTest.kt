/*
 * Checks how server replies and exceptions become user-facing text, and where that text goes.
 * checkErrorMessage maps a raw reply to a message. showError, isSessionExpired and
 * responseBodyError then route it to a toast, a dialog or a callback failure. The cases show which
 * channel each input reaches.
 */
package com.lanredor.arktrader

import android.widget.TextView
import com.lanredor.arktrader.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ErrorsTest : AppTest() {

    @Test
    fun serverErrorsMapToTheMessageShown() {
        val unknown = context.getString(R.string.request_error_msg)
        val badConnection = context.getString(R.string.bad_connection)
        // Null and the broken JSON below both fall back to request_error_msg, while a well-formed
        // body yields its message field.
        assertEquals(unknown, app.checkErrorMessage(null))
        assertEquals("Insufficient margin", app.checkErrorMessage("""{"message":"Insufficient margin"}"""))
        assertEquals(unknown, app.checkErrorMessage("""{"message": broken"""))
        // Plain text passes through unchanged except for known phrases: a failed connect maps to
        // failed_connect_server, stream-end and host errors map to bad_connection, and "Symbol not
        // found" becomes a generic sentence.
        assertEquals("Market closed", app.checkErrorMessage("Market closed"))
        assertEquals(context.getString(R.string.failed_connect_server), app.checkErrorMessage("Failed to connect to trade.example"))
        assertEquals("Something went wrong.", app.checkErrorMessage("Symbol not found"))
        // Other "not found" replies are kept verbatim, so only the symbol case is rewritten.
        assertEquals("Receiver Account not found", app.checkErrorMessage("Receiver Account not found"))
        assertEquals("Entry order not found.", app.checkErrorMessage("Entry order not found."))
        assertEquals("User ID not found", app.checkErrorMessage("User ID not found"))
        assertEquals(badConnection, app.checkErrorMessage("unexpected end of stream on trade.example"))
        assertEquals(badConnection, app.checkErrorMessage("Unable to resolve host trade.example"))
    }

    @Test
    fun errorsAreShownAndPassedOn() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val callback = Callback()
        app.showError("""{"message":"Bad amount"}""", callback)
        assertEquals("Bad amount", ShadowToast.getTextOfLatestToast())
        assertEquals("Bad amount", callback.failure!!.message)

        // With a callback, the throwable's message goes to the callback and no alert dialog
        // appears; with null, the same error is shown as a dialog instead.
        app.showError(Throwable("Market closed"), callback)
        assertEquals("Market closed", callback.failure!!.message)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        app.showError(Throwable("Market closed"), null)
        // The dialog does not exist right after the call, so the test waits for it.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Market closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // Only the expiry message counts as expired. Any other text returns false, is still passed
        // to the callback as a failure, and leaves the screen running.
        assertTrue(app.isSessionExpired("""{"message":"Your session has been expired."}""", callback))
        assertFalse(app.isSessionExpired("Low balance", callback))
        assertEquals("Low balance", callback.failure!!.message)
        assertFalse(screen.isFinishing)

        app.responseBodyError("Order rejected", screen)
        // responseBodyError shows an appcompat AlertDialog at once, unlike showError without a
        // callback, which needs idling first.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Order rejected", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
