/*
 * Shows the user's position and a chosen destination on a Google map, with a destination marker, a
 * dashed geodesic line between the two points, and camera framing that fits both. Location fixes
 * enter through updateLocation, which feeds setRegion, addPolyline and the mode state machine
 * mapSM. Touches restart that machine's timer, and long presses send a destination to native code.
 * mMap exists only after onMapReady, so any earlier call that reaches it throws on the
 * uninitialized lateinit. mapSM picks NONE, COMPASS, FOLLOW or FOLLOW_WITH_HEADING and reports the
 * mode to native code, and updateBearing rotates the camera only in COMPASS.
 */
package ca.belronor.gpsgms

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

@SuppressLint("ViewConstructor")
class GPSGoogleMapView(context: Context) : MapView(context), OnMapReadyCallback, GPSMapManipulate {
	/**
	 * Pixels per 1/128 inch on this display; at 256 px per inch this is 2, so the zoom padding of
	 * 40 * scale becomes 80 px.
	 */
	val scale =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1F, resources.displayMetrics) / 128f

	/**
	 * Milliseconds without a tap before mapSM may leave NONE or switch to FOLLOW_WITH_HEADING.
	 */
	private val MODE_CHANGE_DELAY = 8000
	/**
	 * Compared with Location.speed in metres per second; above it the user counts as moving fast.
	 */
	private val MODE_CHANGE_SPEED = 5.0f

	/**
	 * Window flag last added by mapSM; it is cleared on leaving FOLLOW_WITH_HEADING, so it must
	 * hold the flag actually set.
	 */
	private var screenOn = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON

	override var myMapType = 0
	override fun setScreenOn() {}

	private var mapState = GPSMapManipulate.MapMode.NONE
	/**
	 * Mode chosen by mapSM; it keeps its value between calls, and the switch happens only when it
	 * differs from mapState.
	 */
	private var newMapState = GPSMapManipulate.MapMode.NONE
	private lateinit var mMap: GoogleMap
	private var marker : Marker? = null
	private var currentLocation : Location? = null
	private var currentMapLatLng : LatLng? = null
	private var destination : Location? = null
	private var destMapLatLng : LatLng? = null
	private var polyline: Polyline? = null

	/**
	 * False after a new destination until a zoom to both points succeeds, so setRegion(false)
	 * frames them once.
	 */
	private var regionSet = true
	/**
	 * Time of the last tap, destination change or mode entry, against which MODE_CHANGE_DELAY is
	 * measured.
	 */
	private var timerTracking: Long = 0
	var device_rotation = 0F
	/**
	 * Stores the display rotation in degrees for updateBearing (index 0..3 times 90, e.g. 1 gives
	 * 90) and returns the raw index.
	 */
	fun getDeviceRotation(): Int {
		val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		val rotation = windowManager.defaultDisplay.rotation
		device_rotation = (rotation * 90).toFloat()
		return rotation
	}

	init {
		// MapView needs onCreate before use; getMapAsync later hands the GoogleMap to onMapReady.
		onCreate(Bundle())
		getMapAsync(this)
	}

	override fun dispatchTouchEvent(ev : MotionEvent): Boolean {
		// Every finger lift counts as a tap, sending following modes back to NONE, and native code
		// is given (0, 0) as destination; the event still reaches the map.
		if (ev.action == MotionEvent.ACTION_UP) {
			mapSM(true)
			setMapDestinationJNI(0.0, 0.0)
		}
		return super.dispatchTouchEvent(ev)
	}

	fun updateLocation(location: Location) {
		currentMapLatLng = LatLng(location.latitude, location.longitude)
		// The first fix centers the camera and turns on the location dot; without location
		// permission it returns before storing the location, so the next fix tries again.
		if (currentLocation == null) {
			try {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(currentMapLatLng))
				mMap.isMyLocationEnabled = true
				//Throws permission exception
			} catch (se: SecurityException) {
				return
			}
		}

		currentLocation = location

		setRegion(false)
		addPolyline()

		mapSM(false)
	}

	external fun setMapDestinationJNI(latitude:Double, longitude:Double)
	external fun getDMSJNI(value:Double, mode:Int, format: Int):String
	external fun setMapStateJNI(state:Int)

	/**
	 * A long press sends the pressed point to native code as destination; onResume lets the
	 * MapView start drawing.
	 */
	override fun onMapReady(googleMap: GoogleMap) {
		mMap = googleMap

		val uiSettings = mMap.uiSettings
		uiSettings.isCompassEnabled = true
		uiSettings.isIndoorLevelPickerEnabled = false
		uiSettings.isMapToolbarEnabled = false
		uiSettings.isZoomControlsEnabled = false
		uiSettings.isMyLocationButtonEnabled = false
		uiSettings.isTiltGesturesEnabled = true
		uiSettings.isRotateGesturesEnabled = true
		mMap.setOnMapLongClickListener(object : GoogleMap.OnMapLongClickListener {
			override fun onMapLongClick(lng : LatLng) {
				setMapDestinationJNI(lng.latitude, lng.longitude)
			}
		})
		onResume()
	}

	fun showMap(bottom:Int, maptype:Int) {
		// Layout changes are posted to the main looper; a positive bottom shows the map full-size
		// above a bottom margin of that many pixels, and zero or less hides it.
		val mainHandler = Handler(Looper.getMainLooper())
		mainHandler.post(object : Runnable {
			override fun run() {
				if (bottom > 0) {
					val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP)
					params.setMargins(0, 0, 0, bottom)

					layoutParams = params
					visibility = View.VISIBLE
					bringToFront()
					setMapType(maptype)
				} else
					visibility = View.GONE
			}
		})
	}

	/**
	 * A new destination drops the old marker, clears regionSet so the next setRegion refits, and
	 * restarts the idle timer.
	 */
	override fun addDestination(location: Location) {
		destination = location
		destMapLatLng = LatLng(location.latitude, location.longitude)
		regionSet = false
		marker?.remove()
		marker = null
		timerTracking = System.currentTimeMillis()

		checkMarker()
	}

	override fun checkMarker() {
		if (destination != null) {
			if (marker == null) {
				// The title uses getDMSJNI, called with 1 for latitude and 2 for longitude.
				marker = mMap.addMarker(MarkerOptions()
						.position(destMapLatLng!!)
						.title(String.format("(%s, %s)", getDMSJNI(destMapLatLng!!.latitude, 1, 0), getDMSJNI(destMapLatLng!!.longitude, 2, 0))))
				setRegion(false)
			}
		}
	}

	/**
	 * Needs both points known; null does nothing, true always refits, false refits only while
	 * regionSet is false, and regionSet becomes true only if the animation started.
	 */
	override fun setRegion(forceSet : Boolean?) {
		if (forceSet!= null && currentMapLatLng != null && destMapLatLng != null) {
			if ((!regionSet && forceSet != true) || forceSet == true) {
				val builder = LatLngBounds.Builder()
				builder.include(destMapLatLng!!)
				builder.include(currentMapLatLng!!)

				if (zoom(builder))
					regionSet = true
			}
		}
	}

	private fun setMapType(type:Int) {
		// Repeating the current type skips the map; 1 is satellite, 2 hybrid, anything else
		// normal.
		if (myMapType == type)
			return
		myMapType = type
		mMap.mapType = when(type) {
			1 -> GoogleMap.MAP_TYPE_SATELLITE
			2 -> GoogleMap.MAP_TYPE_HYBRID
			else -> GoogleMap.MAP_TYPE_NORMAL
		}
	}

	/**		GOOGLE MAPS			**/
	private fun zoom(builder: LatLngBounds.Builder ) : Boolean {
		// Padding of 40 * scale pixels, about 0.31 inch, keeps both points off the map edges.
		val cu = CameraUpdateFactory.newLatLngBounds(
				builder.build(), (40 * scale).toInt())
		try {
			//Throws if the map has not been laid out yet
			mMap.animateCamera(cu)
			return true
		} catch (e: Exception) {
			Log.d("Exception zooming:", e.toString())
		}
		return false
	}

	private fun addPolyline() {
		// The line is removed and redrawn from the current position on each update, one scale unit
		// wide with a dash, dot, dot pattern.
		polyline?.remove()
		if (currentLocation != null && destination != null) {
			val polylineOptions = PolylineOptions()

			polylineOptions.add(currentMapLatLng, destMapLatLng)
			polylineOptions.geodesic(true)
			polylineOptions.width(scale)
			polylineOptions.pattern(listOf(Dash(10 * scale), Gap(3* scale), Dot(), Gap(3* scale), Dot(), Gap(10* scale)))
			polylineOptions.color(Color.BLUE)
			polyline = mMap.addPolyline(polylineOptions)
		}
	}

	private fun showRoute(polylineOptionsArray : ArrayList<PolylineOptions>) {
		var polyline : Polyline? = null
		val mainHandler = Handler(Looper.getMainLooper())

		//Added in reverse order, each made clickable
		mainHandler.post(object : Runnable {
			override fun run() {
				for (i in polylineOptionsArray.indices.reversed()) {
					polyline = mMap.addPolyline(polylineOptionsArray[i])
					polyline!!.isClickable = true
				}
			}
		})
	}

	override fun getRoute() {}

	private fun mapSM(tap_event: Boolean) {
		// tap_event is true for touches and false for location fixes; nothing happens until both
		// points are known.
		if (currentLocation != null && destination != null) {
			//stateMachine
			val currentTime = System.currentTimeMillis()
			var timeout = false
			// A tap restarts the timer; a fix instead checks whether more than 8000 ms have passed
			// since it.
			if (tap_event) timerTracking = currentTime else timeout = System.currentTimeMillis() - timerTracking > MODE_CHANGE_DELAY
			val movingFast = currentLocation!!.speed > MODE_CHANGE_SPEED
			when (mapState) {
				// After the timeout, NONE becomes FOLLOW_WITH_HEADING when fast, COMPASS within
				// 1000 m, else FOLLOW; e.g. 2 m/s at 600 m gives COMPASS.
				GPSMapManipulate.MapMode.NONE -> if (timeout) newMapState = if (movingFast) {
					GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING
				} else if (currentLocation!!.distanceTo(destination!!) < 1000) {
					GPSMapManipulate.MapMode.COMPASS
				} else GPSMapManipulate.MapMode.FOLLOW
				// A tap returns to NONE; a timeout while moving fast moves up to heading mode.
				GPSMapManipulate.MapMode.COMPASS, GPSMapManipulate.MapMode.FOLLOW -> {
					if (tap_event) newMapState = GPSMapManipulate.MapMode.NONE
					if (timeout && movingFast) newMapState = GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING
				}
				GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING -> {
					if (tap_event) newMapState = GPSMapManipulate.MapMode.NONE
				}
			}

			//Initialize
			if (newMapState != mapState) {
				when (mapState) {
					GPSMapManipulate.MapMode.NONE -> {}
					GPSMapManipulate.MapMode.COMPASS -> {}
					GPSMapManipulate.MapMode.FOLLOW -> {}
					// Leaving heading mode swaps keep-screen-on back to allow-lock.
					GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING -> {
						(context as GPSActivity).window.clearFlags(screenOn)
						screenOn = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
						(context as GPSActivity).window.addFlags(screenOn)
					}
				}

				mapState = newMapState

				when (mapState) {
					GPSMapManipulate.MapMode.NONE -> {
						timerTracking = currentTime

						// Entering NONE resets tilt and bearing to zero, keeping the target and
						// zoom.
						val position = CameraPosition(mMap.cameraPosition.target,
								mMap.cameraPosition.zoom, 0.0f, 0.0f)
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
					}
					GPSMapManipulate.MapMode.COMPASS -> timerTracking = currentTime
					GPSMapManipulate.MapMode.FOLLOW -> {
						timerTracking = currentTime
					}
					GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING -> {
						screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						(context as GPSActivity).window.addFlags(screenOn)
					}
				}
				// Native code gets the enum ordinal, so the order of MapMode matters.
				setMapStateJNI(mapState.ordinal)
			} //initialize

			when (mapState) {
				// FOLLOW refits both points only when the current position leaves the visible
				// area.
				GPSMapManipulate.MapMode.FOLLOW -> if (!mMap.projection.visibleRegion.latLngBounds.contains(currentMapLatLng!!))
					setRegion(true)
				GPSMapManipulate.MapMode.FOLLOW_WITH_HEADING -> {
					// Heading mode recenters on each fix, turned to the GPS bearing, keeping zoom
					// and tilt.
					val position = CameraPosition(currentMapLatLng!!, mMap.cameraPosition.zoom, mMap.cameraPosition.tilt, currentLocation!!.bearing)
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
				}
				else -> {}
			}
		}

	}

	/**
	 * Works only in COMPASS; adding the display rotation and wrapping keeps the angle in 0..360,
	 * e.g. 300 + 90 gives 30.
	 */
	override fun updateBearing(bearing: Float) {
		if (mapState == GPSMapManipulate.MapMode.COMPASS) {
			val mainHandler = Handler(Looper.getMainLooper())
			mainHandler.post(object : Runnable {
				override fun run() {
					val position = CameraPosition(mMap.cameraPosition.target,
							mMap.cameraPosition.zoom, 0.0f, (bearing + device_rotation + 360.0f) % 360)
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
				}
			})
		}
	}
}
