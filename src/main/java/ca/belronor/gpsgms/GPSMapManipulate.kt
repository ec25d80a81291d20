/*
 * Map operations that GPSGoogleMapView implements, plus the four camera modes its state machine
 * switches between.
 */
package ca.belronor.gpsgms

import android.location.Location

interface GPSMapManipulate {
	fun addDestination(location: Location)
	fun checkMarker()
	var myMapType : Int
	fun getRoute()
	fun setRegion(forceSet : Boolean?)
	fun setScreenOn()
	fun updateBearing(bearing: Float)
	enum class MapMode {
		NONE,
		COMPASS,
		FOLLOW,
		FOLLOW_WITH_HEADING
	}
}
