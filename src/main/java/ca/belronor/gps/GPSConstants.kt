/*
 * Declares the permission codes that GPSActivity assigns to its permissions property.
 */
package ca.belronor.gps

import ca.belronor.base.PERMISSION_ACCESS_FINE_LOCATION

var permission_list = intArrayOf(
    PERMISSION_ACCESS_FINE_LOCATION
)
