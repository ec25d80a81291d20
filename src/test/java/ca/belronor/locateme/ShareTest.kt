/*
 * Opens geo: links the way Android does, by resolving a browsable VIEW intent to ShareActivity. It
 * then checks what ShareActivity forwards and what reaches the engine. A destination taken from a
 * link is drawn only after GPSActivity is launched, its map is shown and a fix arrives.
 */
package ca.belronor.locateme

import android.content.Intent
import android.net.Uri
import ca.belronor.engineLog
import ca.belronor.gpsgms.GPSActivity
import ca.belronor.idle
import ca.belronor.launch
import ca.belronor.map
import ca.belronor.sendFix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.gms.ShadowMarker

/** A geo: link opens ShareActivity, which forwards to GPSActivity and hands the engine its destination. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /** Starts ShareActivity for a VIEW of the URI as Android does, until it is destroyed. */
    private fun open(uri: String): Intent {
        // With CATEGORY_BROWSABLE, only activities declared for links match. The manifest must
        // resolve the link to ShareActivity.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(ShareActivity::class.java.name, target.name)
        val controller = Robolectric.buildActivity(ShareActivity::class.java, view).setup()
        // Read before destroy: by the end of setup, ShareActivity has started its forward and is
        // finishing.
        val forwarded = shadowOf(controller.get()).nextStartedActivity
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        return forwarded
    }

    @Test
    fun aGeoLinkBecomesTheDestinationAtTheNextFix() {
        val forwarded = open("geo:0,0?q=45.5,-73.6")
        assertEquals(GPSActivity::class.java.name, forwarded.component!!.className)
        val activity = launch().get()
        activity.googleMapView.showMap(100, 0)
        idle()
        sendFix(45.4, -73.5)
        assertEquals("(45°30'00.0\"N, 73°36'00.0\"W)",
            Shadow.extract<ShadowMarker>(activity.map().markers.single()).options.title)
    }

    @Test
    fun aLinkWithoutCoordinatesOrQuerySetsNothing() {
        // A query without coordinates reaches the engine, which ignores it. geo:45.5,-73.6 has no
        // query and logs no destination line, so exactly one line is expected.
        open("geo:0,0?q=some+street")
        open("geo:45.5,-73.6")
        assertEquals(listOf("setDestinationJNI: ignored \"q=some+street\""), engineLog().filter { it.startsWith("setDestinationJNI") })
        val activity = launch().get()
        sendFix(45.4, -73.5)
        assertTrue(activity.map().markers.isEmpty())
    }
}
