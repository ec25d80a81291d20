/*
 * Checks reverse geocoding and the parking-memo dialog on a launched GPSActivity. The memo test
 * first sends a fix so that a position exists. It then opens the dialog three times and reads the
 * engine's log to see which button and text reach setParkingMemoJNI.
 */
package ca.belronor.gpsgms

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import ca.belronor.engineLog
import ca.belronor.idle
import ca.belronor.launch
import ca.belronor.sendFix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Reverse geocoding and the parking memo. */
@RunWith(RobolectricTestRunner::class)
class GeoMemoTest {
    private val activity = launch().get()

    @Test
    fun geoWithNoAddressFoundIsEmpty() {
        // Robolectric's geocoder finds no address, and geo then returns an empty string.
        assertEquals("", activity.geo(45.5, -73.6, 1))
    }

    @Test
    fun memoOkWithTextGoesToTheEngineEmptyOkOrCancelDoesNot() {
        sendFix(45.5, -73.6)
        // Opens a fresh memo dialog, types into its plain-text field and presses the given button.
        // It idles afterwards so the click's work runs.
        fun memo(text: String, button: Int): AlertDialog {
            activity.show_memo()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Memo", shadowOf(dialog).title)
            val edit = shadowOf(dialog).view as EditText
            assertEquals(InputType.TYPE_CLASS_TEXT, edit.inputType and InputType.TYPE_MASK_CLASS)
            edit.setText(text)
            dialog.getButton(button).performClick()
            idle()
            return dialog
        }
        memo("", DialogInterface.BUTTON_POSITIVE)
        assertFalse(engineLog().any { it.startsWith("setParkingMemoJNI") })
        // Cancel closes the dialog and, like an OK with empty text, sends nothing.
        assertFalse(memo("Level 3", DialogInterface.BUTTON_NEGATIVE).isShowing)
        assertFalse(engineLog().any { it.startsWith("setParkingMemoJNI") })
        memo("Level 3", DialogInterface.BUTTON_POSITIVE)
        // The memo is sent with the last fix's position, printed to six decimals.
        assertEquals("setParkingMemoJNI: \"Level 3\" at 45.500000, -73.600000", engineLog().single { it.startsWith("setParkingMemoJNI") })
    }
}
