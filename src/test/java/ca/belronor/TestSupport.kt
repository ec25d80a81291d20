package ca.belronor

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import ca.belronor.gpsgms.GPSActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import stubs.gms.ShadowGoogleMap
import stubs.gms.ShadowMapView

/** The engine's log lines (the native stand-in logs each call). */
fun engineLog(): List<String> = ShadowLog.getLogsForTag("native-lib").map { it.msg }

/** Waits for a line of the engine's log: GL-thread calls arrive on their own thread. */
fun awaitEngine(line: String) {
    val end = System.currentTimeMillis() + 5000
    while (line !in engineLog()) {
        if (System.currentTimeMillis() > end) throw AssertionError("engine never logged: $line")
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts GPSActivity, with or without the location permission, and lets the map get ready. */
fun launch(locationGranted: Boolean = true): ActivityController<GPSActivity> {
    if (locationGranted)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val controller = Robolectric.buildActivity(GPSActivity::class.java).setup()
    idle()
    return controller
}

/** The stand-in's state of the activity's map. */
fun GPSActivity.map(): ShadowGoogleMap =
    Shadow.extract<ShadowGoogleMap>(Shadow.extract<ShadowMapView>(googleMapView).map)

/** A fix from the GPS provider a second after the last, as the device's provider sends it. */
fun sendFix(latitude: Double, longitude: Double, speed: Float = 0f, bearing: Float = 0f) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val fix = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.speed = speed
        it.bearing = bearing
        it.accuracy = 5f
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(manager).simulateLocation(fix)
    idle()
}
