/*
 * Drives the map the way the engine does, through showMap, setDestinationJNI, updateBearing and
 * fixes. It reads the result from the map's shadow: visibility, bottom margin, map type, the
 * marker, the line to the destination and the fitted camera. It also reads the follow state
 * reported through setMapStateJNI. A new destination or a follow change shows up only at the next
 * fix, so each step sends one.
 */
package ca.belronor.gpsgms

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import ca.belronor.engineLog
import ca.belronor.idle
import ca.belronor.launch
import ca.belronor.map
import ca.belronor.sendFix
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import stubs.gms.ShadowMarker
import stubs.gms.ShadowPolyline

/** Showing the map, the destination on it and the follow modes, as the engine drives them. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Getters, so every use reads the activity's current map view and its map shadow.
     */
    private val activity = launch().get()
    private val mapView get() = activity.googleMapView
    private val map get() = activity.map()

    @Test
    fun showMapShowsItAboveTheBottomMarginInItsTypeOrHidesIt() {
        // 120 is the bottom margin in pixels and 1 selects the satellite type. 2 then hides the
        // view and leaves the type unchanged.
        mapView.showMap(120, 1)
        idle()
        assertEquals(View.VISIBLE, mapView.visibility)
        assertEquals(120, (mapView.layoutParams as FrameLayout.LayoutParams).bottomMargin)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType())
        assertEquals(true, Shadow.extract<stubs.gms.ShadowUiSettings>(map.getUiSettings()).enabled["compass"])

        mapView.showMap(0, 2)
        idle()
        assertEquals(View.GONE, mapView.visibility)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType())
    }

    @Test
    fun destinationsFromTheEngineAndFromALongPressGetAMarkerALineAndAFittedCamera() {
        mapView.showMap(100, 0)
        idle()
        // The destination arrives as a geo query string. It is drawn at the next fix, with the
        // line starting at that fix.
        GPSActivity.setDestinationJNI("q=45.5,-73.6")
        sendFix(45.4, -73.5)
        val marker = Shadow.extract<ShadowMarker>(map.markers.single())
        // The title is the point in degrees, minutes and seconds. 45.5 is 45°30'00.0" N and -73.6
        // is 73°36'00.0" W.
        assertEquals("(45°30'00.0\"N, 73°36'00.0\"W)", marker.options.title)
        val line = Shadow.extract<ShadowPolyline>(map.polylines.single()).options
        assertEquals(listOf(LatLng(45.4, -73.5), LatLng(45.5, -73.6)), line.points)
        // The line is geodesic, blue and dashed, running from the fix to the destination.
        assertTrue(line.isGeodesic && line.color == Color.BLUE && line.pattern!![0] is Dash)
        // The camera fits both ends. A zoom above 10 shows it was fitted rather than left at a
        // world view.
        val visible = map.visibleRegion().latLngBounds
        assertTrue(visible.contains(LatLng(45.4, -73.5)) && visible.contains(LatLng(45.5, -73.6)))
        assertTrue(map.getCameraPosition().zoom > 10)

        // A long press replaces the destination, leaving one marker and one line. -73.125 is
        // 73°07'30.0" because 0.125 × 60 = 7.5 minutes.
        map.longClickListener!!.onMapLongClick(LatLng(45.25, -73.125))
        sendFix(45.4, -73.5)
        val replaced = Shadow.extract<ShadowMarker>(map.markers.single())
        assertEquals("(45°15'00.0\"N, 73°07'30.0\"W)", replaced.options.title)
        assertEquals(LatLng(45.25, -73.125), Shadow.extract<ShadowPolyline>(map.polylines.single()).options.points[1])
        assertTrue(map.visibleRegion().latLngBounds.contains(LatLng(45.25, -73.125)))
    }

    @Test
    fun followModesChangeAfterEightSecondsWithoutATapAndATapEndsThem() {
        mapView.showMap(100, 0)
        idle()
        GPSActivity.setDestinationJNI("q=45.5,-73.6")
        sendFix(45.4, -73.5)

        // After eight seconds with no tap, a moving fix (10 m/s, bearing 30) gives state 3. That
        // state sets keep-screen-on and turns the camera to the bearing.
        waitEightSeconds()
        sendFix(45.41, -73.51, speed = 10f, bearing = 30f)
        assertEquals("setMapStateJNI: 3", engineLog().last { it.startsWith("setMapStateJNI") })
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(30f, map.getCameraPosition().bearing)

        // A tap ends the mode: state 0, north up, and the screen flag cleared.
        tap()
        assertEquals("setMapStateJNI: 0", engineLog().last { it.startsWith("setMapStateJNI") })
        assertEquals(0f, map.getCameraPosition().bearing)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        waitEightSeconds()
        // After another idle wait, a still fix at 45.495, -73.595 gives state 1. In that state
        // updateBearing turns the camera.
        sendFix(45.495, -73.595)
        assertEquals("setMapStateJNI: 1", engineLog().last { it.startsWith("setMapStateJNI") })
        mapView.updateBearing(90f)
        idle()
        assertEquals(90f, map.getCameraPosition().bearing)

        tap()
        waitEightSeconds()
        // After a tap and another wait, a still fix back at 45.4, -73.5 gives state 2.
        sendFix(45.4, -73.5)
        assertEquals("setMapStateJNI: 2", engineLog().last { it.startsWith("setMapStateJNI") })
    }

    /** mapSM reads the wall clock, which Robolectric does not move: the last tap is set 9 s back. */
    private fun waitEightSeconds() {
        // The field is private, so it is set by reflection. 9000 ms back passes the eight-second
        // limit with a second to spare.
        val timer = GPSGoogleMapView::class.java.getDeclaredField("timerTracking")
        timer.isAccessible = true
        timer.setLong(mapView, System.currentTimeMillis() - 9000)
    }

    private fun tap() {
        val time = SystemClock.uptimeMillis()
        // An ACTION_UP on the map view counts as the tap. It resets the idle time and, as the test
        // shows, ends a follow mode.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }
}
