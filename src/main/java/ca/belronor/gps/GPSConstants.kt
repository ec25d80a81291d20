package ca.belronor.gps

/**
 * Assigned to GPSActivity.permissions as its permission list.
 */
var permission_list = intArrayOf(
    1
)
