/*
 * Native object-action codes and the permission table that the PERMISSION_ indices point into.
 */
package ca.belronor.base

import android.Manifest

const val OBJ_ACTION_ENTER_FOREGROUND = 0x0028
const val OBJ_ACTION_ENTER_BACKGROUND = 0x0029


/**
 * Order matters: each PERMISSION_ constant is the index of its entry here.
 */
var manifest_pms:Array<String> = arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE,
														Manifest.permission.ACCESS_FINE_LOCATION,
														Manifest.permission.CAMERA)
const val PERMISSION_WRITE_EXTERNAL_STORAGE = 0
const val PERMISSION_ACCESS_FINE_LOCATION = 1
const val PERMISSION_ACCESS_CAMERA = 2
