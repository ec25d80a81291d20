/*
 * Starts the app from the launcher intent in its manifest and prints the view tree and the
 * engine's log for reading. It then follows the engine through pause, resume and destroy. The
 * engine's lifecycle lines come from another thread, so each step waits in awaitEngine before the
 * next one.
 */
package ca.belronor.locateme

import android.app.Activity
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import ca.belronor.awaitEngine
import ca.belronor.engineLog
import ca.belronor.gpsgms.GPSActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The app's start: the launcher's intent, the screen it shows, and the engine's log. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsGPSActivityAndTheEngineFollowsItsLifeCycle() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded by the name the launcher intent gives. The cast to GPSActivity fails
        // if the launcher points anywhere else.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val activity = controller.get() as GPSActivity
        awaitEngine("mwsObjActionJNI: foreground")

        println("Screen of ${activity.javaClass.name}:")
        printTree(activity.window.decorView, "  ")
        // The GL view is glFrame's first child, and the map view sits in the same frame, hidden
        // until shown.
        assertTrue(activity.glFrame.getChildAt(0) is GLSurfaceView)
        assertEquals(View.GONE, activity.googleMapView.visibility)
        assertTrue(activity.googleMapView.parent === activity.glFrame)
        println("Engine:")
        engineLog().forEach { println("  $it") }

        // Clearing the log ensures that each awaited line comes from the step just taken.
        ShadowLog.clear()
        controller.pause()
        awaitEngine("mwsObjActionJNI: background")
        controller.resume()
        awaitEngine("mwsObjActionJNI: foreground")
        controller.pause().stop().destroy()
        awaitEngine("mwsClearEnvJNI: cleared")
    }

    private fun printTree(view: View, indent: String) {
        println("$indent${view.javaClass.name} ${view.width}x${view.height} " +
            arrayOf("VISIBLE", "INVISIBLE", "GONE")[view.visibility / 4])
        if (view is ViewGroup)
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
