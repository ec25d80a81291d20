/*
 * Follows fixes sent by sendFix into the engine's log and onto the map. It also checks the
 * permission request made when location is not granted. The first test shows the order of effects:
 * the my-location layer turns on only once the map has been shown, and after a pause a fix no
 * longer reaches the engine.
 */
package ca.belronor.gpsgms

import android.Manifest
import android.view.View
import ca.belronor.engineLog
import ca.belronor.launch
import ca.belronor.map
import ca.belronor.sendFix
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Fused location fixes reach the engine and the visible map, only with the permission and while resumed. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @Test
    fun fixesReachTheEngineAndTheShownMap() {
        val controller = launch()
        val activity = controller.get()
        sendFix(45.5, -73.6)
        assertTrue("updateLocationJNI: 45.500000, -73.600000, 0.0 m/s, bearing 0.0" in engineLog())
        // The map is still hidden. The fix reached the engine only, and the my-location layer is
        // still off.
        assertFalse(activity.map().myLocationLayer)

        activity.googleMapView.showMap(100, 0)
        sendFix(45.6, -73.7)
        assertEquals(View.VISIBLE, activity.googleMapView.visibility)
        // Once the map is shown, a fix moves the camera onto it and turns the layer on.
        assertEquals(LatLng(45.6, -73.7), activity.map().getCameraPosition().target)
        assertTrue(activity.map().myLocationLayer)

        controller.pause()
        sendFix(45.7, -73.8)
        assertFalse(engineLog().any { it.startsWith("updateLocationJNI: 45.7") })
    }

    @Test
    fun withoutThePermissionItIsRequestedAndNoFixArrives() {
        val activity = launch(locationGranted = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        // The request uses code 1. Without the permission, a fix never reaches the engine.
        assertEquals(1, request.requestCode)
        sendFix(45.5, -73.6)
        assertFalse(engineLog().any { it.startsWith("updateLocationJNI") })
    }
}
