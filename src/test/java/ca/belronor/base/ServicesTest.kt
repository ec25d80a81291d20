/*
 * Calls the services that BaseActivity offers the engine and checks what each one visibly does
 * under Robolectric. These include window flags, the storage path, permission requests, started
 * intents and alert dialogs. Back presses, touches and the GL renderer's resize must each leave a
 * line in the engine's log. Each test reads Robolectric's shadows of the activity, its dialogs and
 * the system services. It inspects no drawn output.
 */
package ca.belronor.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ca.belronor.engineLog
import ca.belronor.idle
import ca.belronor.launch
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StorageVolumeBuilder

/** The services that the engine calls on BaseActivity. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts from a freshly
     * launched GPSActivity with location granted. The main looper has already been idled.
     */
    private val activity = launch().get()

    /**
     * Idles first so that a dialog shown from a posted message is already listed. The last entry
     * is taken because earlier steps of the same test may have left their dialogs shown.
     */
    private fun latestAlert(): AlertDialog {
        idle()
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
    }
    /**
     * Reads the dialog's standard message view. The !! fails the test when the dialog has no
     * message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun screenOnStorageAndPermission() {
        // 1 sets FLAG_KEEP_SCREEN_ON and 0 clears it, as the two assertions show.
        activity.checkScreenOn(1)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        activity.checkScreenOn(0)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val storage = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        shadowOf(storage).addStorageVolume(
            StorageVolumeBuilder("sd", File("/storage/sd"), "SD card", UserHandle.getUserHandleForUid(0), "mounted").build())
        assertTrue(activity.getStorage().endsWith("/storage/sd/\u001bSD card\u001b"))

        // checkPermission is private, so it is called by reflection. The first call finds the
        // camera permission missing, returns false and requests CAMERA alone. After the grant, the
        // same call returns true.
        val checkPermission = BaseActivity::class.java.getDeclaredMethod("checkPermission", Int::class.java)
        checkPermission.isAccessible = true
        assertEquals(false, checkPermission.invoke(activity, PERMISSION_ACCESS_CAMERA))
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, checkPermission.invoke(activity, PERMISSION_ACCESS_CAMERA))
    }

    @Test
    fun intentsSendToViewOrNothing() {
        // The first argument picks the kind of intent. 0 sends (ACTION_SENDTO), 1 views the URI,
        // and 2 starts nothing.
        activity.startIntent(0, "mailto:a@b.c")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        activity.startIntent(1, "https://example.com/")
        assertEquals("https://example.com/", shadowOf(activity).nextStartedActivity.dataString)
        activity.startIntent(2, "https://example.com/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun alertsPlayStoreAndTrial() {
        activity.alertView("No fix yet")
        assertEquals("No fix yet", latestAlert().message())

        // playStore asks first. No activity starts until the positive button is clicked, which
        // then starts an ACTION_VIEW.
        activity.playStore("https://play.example/app")
        val ask = latestAlert()
        assertTrue(ask.message().startsWith("This app, marked with an asterisk"))
        assertNull(shadowOf(activity).nextStartedActivity)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        activity.limitedFunction()
        idle()
        assertEquals("You cannot use this function in trial mode.", latestAlert().message())
    }

    @Test
    fun backTouchesAndRendererReachTheEngine() {
        // The back press goes to the engine. When the engine logs that it did not handle it, the
        // task is moved to the back.
        activity.onBackPressed()
        assertTrue("mwsBackPressedJNI: not handled" in engineLog())
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        val time = SystemClock.uptimeMillis()
        activity.glFrame.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 12f, 34f, 0))
        assertTrue("mwsGLtouchEventJNI: action 0 at (12.0, 34.0)" in engineLog())

        // This GL10 does nothing on every call. The test checks only that onSurfaceChanged passes
        // the 1080x2340 size on to the engine.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        activity.Renderer().onSurfaceChanged(gl, 1080, 2340)
        assertTrue("mwsGLresizeJNI: 1080x2340" in engineLog())
    }
}
