// A stand-in for Google Play services on a device, which delivers the fused location fixes: a
// Robolectric shadow that forwards location requests to Android's LocationManager, so that
// Robolectric's ShadowLocationManager.simulateLocation reaches the app's LocationCallback.
package stubs.gms

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    @RealObject lateinit var client: FusedLocationProviderClient
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private val manager get() = client.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        // Each priority maps to a single platform provider, whereas Play services fuses several
        // sources.
        val provider = when (request.priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY -> LocationManager.GPS_PROVIDER
            LocationRequest.PRIORITY_NO_POWER -> LocationManager.PASSIVE_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER
        }
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        // Only the two intervals carry over; settings such as a maximum update count are ignored,
        // unlike Play services.
        val platformRequest = android.location.LocationRequest.Builder(request.interval)
            .setMinUpdateIntervalMillis(request.fastestInterval).build()
        val handler = Handler(looper)
        manager.requestLocationUpdates(provider, platformRequest, { handler.post(it) }, listener)
        return Tasks.forResult(null)
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
