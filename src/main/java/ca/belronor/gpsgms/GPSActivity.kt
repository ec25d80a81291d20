/*
 * Runs a map screen that receives high-accuracy location fixes and passes each one to native code,
 * and to a map view when that view is shown. onCreate builds a Google API client, adds a hidden
 * map view and creates the location client and callback. Because these are lateinit, onCreate must
 * run before the other lifecycle methods use them. onStart connects the client and onStop
 * disconnects it. onResume queries billing and starts location updates, and onPause removes them,
 * so no fixes arrive while the activity is paused.
 */
package ca.belronor.gpsgms

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText

import ca.belronor.base.BaseActivity
import ca.belronor.base.PERMISSION_ACCESS_FINE_LOCATION
import ca.belronor.billinggms.Billing
import ca.belronor.billinggms.BillingManager
import ca.belronor.gps.permission_list

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Locale

/**
 * Open so other activities can extend it. The Billing members are satisfied by the overridden
 * properties below.
 */
open class GPSActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, Billing {
    override lateinit var mBillingManager: BillingManager
    /**
     * Holds the same array reference as the top-level permission_list, not a copy.
     */
    override var permissions = permission_list
    override var mBillingManagerReady = false

    @SuppressLint("ResourceType")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildGoogleApiClient()
        googleMapView = GPSGoogleMapView(this)
        // Starts hidden, so updateLocation skips the map until something makes the view visible.
        googleMapView.visibility = View.GONE
        glFrame.addView(googleMapView)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Uses one callback object so stopLocationUpdates can remove exactly the listener that
        // startLocationUpdates registered.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                // Only the first reported location is used
                val location = locationResult.locations.firstOrNull() ?: return
                updateLocation(location)
            }
        }
        BillingInit(this)
    }

    public override fun onStart() {
        super.onStart()
        mGoogleApiClient.connect()
    }

    public override fun onStop() {
        super.onStop()
        // Disconnects only a client that is connected or still connecting.
        if (mGoogleApiClient.isConnected || mGoogleApiClient.isConnecting)
            mGoogleApiClient.disconnect()
    }

    public override fun onResume() {
        super.onResume()
        BillingQuery()
        // Re-registers on every resume. This pairs with the removal in onPause.
        startLocationUpdates()
    }

    public override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    fun updateLocation(location: Location) {
        updateLocationJNI(location)
        // Native code gets every fix, while the map gets a fix only when it is visible.
        if (googleMapView.visibility == View.VISIBLE)
        googleMapView.updateLocation(location)
    }

    lateinit var googleMapView: GPSGoogleMapView
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    private fun startLocationUpdates() {
        // Values are milliseconds. For example, 1000 gives a 1000 ms interval and a 500 ms fastest
        // interval.
        val pulserate = 1000
        val locationRequest = LocationRequest().apply {
            interval = pulserate.toLong()
            fastestInterval = (pulserate / 2).toLong()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // Without fine-location permission, no request is made and no fixes arrive. No error is
        // raised.
        if (checkPermission(PERMISSION_ACCESS_FINE_LOCATION)) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    private fun stopLocationUpdates() {
        // Runs even if startLocationUpdates skipped the request because permission was missing.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    @SuppressLint("StringFormatInvalid")
    fun geo(lat: Double, lon: Double, maxResults: Int): String {
        val gc = Geocoder(this, Locale.getDefault())
        var str = ""
        try {
            // Asks for a single result. A null or empty list throws, and the catch below absorbs
            // it, so the method returns whatever str holds at that point.
            val address = gc.getFromLocation(lat, lon, 1)!![0]
            // An escape character separates the lowercase country code from the address text.
            str = "${address.countryCode.lowercase()}\u001b"
            for (i in 0..address.maxAddressLineIndex) {
                str += address.getAddressLine(i)
            }
        } catch (e: Exception) {
        }
        return str
    }

    external fun updateLocationJNI(location: Location)

    fun show_memo() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(resources.getString(R.string.memo))
        val edittext = EditText(this)
        edittext.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
        alert.setView(edittext)
        alert.setPositiveButton(
            R.string.ok,
            DialogInterface.OnClickListener { _, _ ->
                if (edittext.text.toString().length > 0)
                    // Sends the memo to native code only when the text is non-empty. Otherwise the
                    // dialog simply closes.
                    setParkingMemoJNI(edittext.text.toString())
            })
        alert.setNegativeButton(
            R.string.cancel,
            DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        val dialog = alert.create()
        dialog.show()
    }
    external fun setParkingMemoJNI(memo: String)

    companion object {
        // JvmStatic exposes the native method as a static method on GPSActivity.
        @JvmStatic
        external fun setDestinationJNI(loc: String)
    }

    /**
     * Synchronized on the activity instance while it replaces mGoogleApiClient.
     */
    @Synchronized
    protected fun buildGoogleApiClient() {
        // Registers this activity for both connection callbacks and failure callbacks, and
        // requests only the LocationServices API.
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    /**
     * This callback is invoked when Google Play services returns a successful connection
     * result.
     */
    override fun onConnected(connectionHint: Bundle?) {
        // OK! Connected!
    }

    /**
     * This callback is invoked when a connection attempt to Google Play services is suspended.
     */
    override fun onConnectionSuspended(cause: Int) {
        // Call connect() to attempt to re-establish the connection.
        mGoogleApiClient.connect()
    }

    /**
     * This callback is invoked when Google Play services returns an error connection result.
     */
    override fun onConnectionFailed(result: ConnectionResult) {

    }

    /**
     * Assigned by buildGoogleApiClient in onCreate. Reading it before that throws.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
}
