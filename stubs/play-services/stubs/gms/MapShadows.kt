// A stand-in for Google Play services on a device, which draws the map behind
// com.google.android.gms.maps: Robolectric shadows of the members that the app calls. They draw
// nothing, and keep the map's real state: the camera (moved and fitted in Web Mercator from the map
// view's size), the map type, the my-location layer, the markers and the lines.
package stubs.gms

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup

/**
 * Builds a maps class through its one-argument constructor, given a delegate that answers only
 * equals and hashCode (by identity): the shadows below hold everything else.
 */
private fun <T> build(type: Class<T>): T {
    val constructor = type.declaredConstructors.single { it.parameterCount == 1 && it.parameterTypes[0].isInterface }
    constructor.isAccessible = true
    val delegateType = constructor.parameterTypes[0]
    // Any maps member that no shadow covers, such as the UiSettings getters, reaches this delegate
    // and throws UnsupportedOperationException. The library would call Google Play services
    // instead.
    val delegate = Proxy.newProxyInstance(delegateType.classLoader, arrayOf(delegateType)) { proxy, method, args ->
        when {
            method.returnType == Boolean::class.javaPrimitiveType && args?.size == 1 -> proxy === args[0]
            method.returnType == Int::class.javaPrimitiveType && args == null -> System.identityHashCode(proxy)
            method.name == "toString" -> delegateType.name
            else -> throw UnsupportedOperationException("${type.simpleName}.${method.name} is not stood in for")
        }
    }
    @Suppress("UNCHECKED_CAST")
    return constructor.newInstance(delegate) as T
}

/** Web Mercator in pixels at a zoom, for a map of 256 dp tiles. */
private class Mercator(zoom: Float, density: Float) {
    val size = 256.0 * density * 2.0.pow(zoom.toDouble())
    fun x(p: LatLng) = (p.longitude + 180) / 360 * size
    fun y(p: LatLng): Double {
        val s = sin(Math.toRadians(p.latitude))
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * size
    }
    fun latLng(x: Double, y: Double) = LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / size)))), x / size * 360 - 180)
}

/** What a CameraUpdate does to the map's camera. */
private typealias Move = (ShadowGoogleMap) -> CameraPosition

private fun cameraUpdate(move: Move): CameraUpdate {
    val constructor = CameraUpdate::class.java.getDeclaredConstructor(IObjectWrapper::class.java)
    constructor.isAccessible = true
    return constructor.newInstance(ObjectWrapper.wrap(move))
}

@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @RealObject lateinit var view: MapView
    /** The map that getMapAsync hands on, once asked for. */
    var map: GoogleMap? = null

    /**
     * These lifecycle calls do nothing here, whereas the library's MapView needs them forwarded to
     * create and run its map.
     */
    @Implementation
    fun onCreate(savedInstanceState: Bundle?) {}

    @Implementation
    fun onResume() {}

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        val googleMap = map ?: build(GoogleMap::class.java).also {
            Shadow.extract<ShadowGoogleMap>(it).view = view
            map = it
        }
        Handler(Looper.getMainLooper()).post { callback.onMapReady(googleMap) }
    }
}

@Implements(GoogleMap::class)
class ShadowGoogleMap {
    lateinit var view: MapView
    private val settings: UiSettings by lazy { build(UiSettings::class.java) }
    var longClickListener: GoogleMap.OnMapLongClickListener? = null
    private var mapType = GoogleMap.MAP_TYPE_NORMAL
    var myLocationLayer = false
    private var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()

    private val density get() = view.resources.displayMetrics.density

    @Implementation
    fun getUiSettings() = settings

    @Implementation
    fun setOnMapLongClickListener(listener: GoogleMap.OnMapLongClickListener?) {
        longClickListener = listener
    }

    @Implementation
    fun getMapType() = mapType

    @Implementation
    fun setMapType(type: Int) {
        mapType = type
    }

    @Implementation
    fun setMyLocationEnabled(enabled: Boolean) {
        val context = view.context
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
        myLocationLayer = enabled
    }

    @Implementation
    fun moveCamera(update: CameraUpdate) {
        val wrapper = CameraUpdate::class.java.declaredFields.single { it.type == IObjectWrapper::class.java }
        wrapper.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        camera = (ObjectWrapper.unwrap<Any>(wrapper.get(update) as IObjectWrapper) as Move)(this)
    }

    /** Moves at once: nothing is drawn in between. */
    @Implementation
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    @Implementation
    fun getCameraPosition() = camera

    @Implementation
    fun getProjection(): Projection = build(Projection::class.java).also { Shadow.extract<ShadowProjection>(it).map = this }

    @Implementation
    fun addMarker(options: MarkerOptions): Marker = build(Marker::class.java).also {
        Shadow.extract<ShadowMarker>(it).let { shadow -> shadow.options = options; shadow.map = this }
        markers.add(it)
    }

    @Implementation
    fun addPolyline(options: PolylineOptions): Polyline = build(Polyline::class.java).also {
        Shadow.extract<ShadowPolyline>(it).let { shadow -> shadow.options = options; shadow.map = this }
        polylines.add(it)
    }

    /** The four corners of the view, turned by the camera's bearing (tilt is not drawn). */
    fun visibleRegion(): VisibleRegion {
        val mercator = Mercator(camera.zoom, density)
        val x = mercator.x(camera.target)
        val y = mercator.y(camera.target)
        val bearing = Math.toRadians(camera.bearing.toDouble())
        val w = view.width / 2.0
        val h = view.height / 2.0
        fun corner(dx: Double, dy: Double) =
            mercator.latLng(x + dx * cos(bearing) - dy * sin(bearing), y + dx * sin(bearing) + dy * cos(bearing))
        val corners = listOf(corner(-w, h), corner(w, h), corner(-w, -h), corner(w, -h))
        val bounds = LatLngBounds.builder().apply { corners.forEach { include(it) } }.build()
        return VisibleRegion(corners[0], corners[1], corners[2], corners[3], bounds)
    }

    /** The camera that shows the bounds with the padding around them, as newLatLngBounds does. */
    fun fit(bounds: LatLngBounds, padding: Int): CameraPosition {
        if (view.width == 0 || view.height == 0)
            throw IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.")
        val world = Mercator(0f, density)
        var dx = world.x(bounds.northeast) - world.x(bounds.southwest)
        if (dx < 0) dx += world.size
        val dy = world.y(bounds.southwest) - world.y(bounds.northeast)
        val zoom = min(log2(max(1, view.width - 2 * padding) / dx), log2(max(1, view.height - 2 * padding) / dy))
            .coerceIn(2.0, 21.0).toFloat()
        val mercator = Mercator(zoom, density)
        val x = mercator.x(bounds.southwest) + dx * mercator.size / world.size / 2
        val y = (mercator.y(bounds.southwest) + mercator.y(bounds.northeast)) / 2
        return CameraPosition(mercator.latLng(x, y), zoom, 0f, 0f)
    }
}

@Implements(CameraUpdateFactory::class)
class ShadowCameraUpdateFactory {
    companion object {
        @JvmStatic @Implementation
        fun newLatLng(target: LatLng) = cameraUpdate { map ->
            map.getCameraPosition().let { CameraPosition(target, it.zoom, it.tilt, it.bearing) } }

        @JvmStatic @Implementation
        fun newCameraPosition(position: CameraPosition) = cameraUpdate { position }

        /** As on a device, the update throws when it is applied to a map view that has no size yet. */
        @JvmStatic @Implementation
        fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = cameraUpdate { it.fit(bounds, padding) }
    }
}

@Implements(UiSettings::class)
class ShadowUiSettings {
    val enabled = HashMap<String, Boolean>()

    @Implementation fun setCompassEnabled(on: Boolean) { enabled["compass"] = on }
    @Implementation fun setIndoorLevelPickerEnabled(on: Boolean) { enabled["indoorLevelPicker"] = on }
    @Implementation fun setMapToolbarEnabled(on: Boolean) { enabled["mapToolbar"] = on }
    @Implementation fun setZoomControlsEnabled(on: Boolean) { enabled["zoomControls"] = on }
    @Implementation fun setMyLocationButtonEnabled(on: Boolean) { enabled["myLocationButton"] = on }
    @Implementation fun setTiltGesturesEnabled(on: Boolean) { enabled["tiltGestures"] = on }
    @Implementation fun setRotateGesturesEnabled(on: Boolean) { enabled["rotateGestures"] = on }
}

@Implements(Projection::class)
class ShadowProjection {
    lateinit var map: ShadowGoogleMap

    @Implementation
    fun getVisibleRegion() = map.visibleRegion()
}

@Implements(Marker::class)
class ShadowMarker {
    @RealObject lateinit var marker: Marker
    lateinit var options: MarkerOptions
    lateinit var map: ShadowGoogleMap

    @Implementation
    fun remove() {
        map.markers.removeIf { it === marker }
    }
}

@Implements(Polyline::class)
class ShadowPolyline {
    @RealObject lateinit var polyline: Polyline
    lateinit var options: PolylineOptions
    lateinit var map: ShadowGoogleMap

    @Implementation
    fun remove() {
        map.polylines.removeIf { it === polyline }
    }
}
