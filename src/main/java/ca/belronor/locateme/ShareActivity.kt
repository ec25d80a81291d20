/*
 * Starts GPSActivity on resume and closes itself; on destroy it passes the query of its opening
 * URI, if any, to GPSActivity.setDestinationJNI.
 */
package ca.belronor.locateme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ca.belronor.gpsgms.GPSActivity

class ShareActivity : Activity() {
    override fun onResume() {
        super.onResume()
        startActivity(Intent(this, GPSActivity::class.java))
        // Finishing here leads to onDestroy, so the destination is passed only after GPSActivity
        // has been asked to start.
        finish()
    }

    override fun onDestroy() {
        // Hand the query of the opening URI to GPSActivity as the destination
        val data: Uri? = intent.data
        if (data != null) {
            val query: String? = data.query
            if (query != null) {
                GPSActivity.setDestinationJNI(query)
            }
        }
        // A missing URI or query is skipped without a call, and super.onDestroy still runs.
        super.onDestroy()
    }
}
