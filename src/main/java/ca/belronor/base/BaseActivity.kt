/*
 * Hosts a full-screen OpenGL ES 3 view and hands its drawing, touch input, lifecycle changes and
 * back-button handling to native functions. onCreate builds a FrameLayout that passes every touch
 * to native code, and a GLSurfaceView whose Renderer calls native init, resize and step on the GL
 * thread. Frames are drawn only when requestRender is called. The other public methods are helpers
 * for the keep-screen-on flag, listing storage, starting intents, dialogs and permission requests;
 * the dialogs are posted to the main looper, so they can be called from any thread.
 */
package ca.belronor.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

abstract class BaseActivity : Activity() {
    external fun mwsGLinitJNI(ppi:Float)
    external fun mwsGLresizeJNI(sizei:Long)
    external fun mwsGLstepJNI()
    external fun mwsGLtouchEventJNI(etime:Long, action:Int, x:Float, y:Float)
    external fun mwsClearEnvJNI()
    external fun mwsBackPressedJNI() : Boolean

    companion object {
        /**
         * Runs when the class is first initialized, so the library is loaded before any external
         * function is called.
         */
        init { System.loadLibrary("native-lib") }

        @JvmStatic external fun mwsObjActionJNI(state:Int)
    }

    open fun setLocationManager(on:Boolean) {}
    abstract var permissions: IntArray

    lateinit var glFrame:FrameLayout
    lateinit var glview:GLSurfaceView
    private var current_pm_index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glFrame = object : FrameLayout(this) {
            // Returning true consumes the DOWN event, so this view also receives the MOVE and UP
            // events of the same gesture. The raw action value, including any pointer-index bits,
            // goes to native code unchanged.
            override fun onTouchEvent(event: MotionEvent): Boolean {
                mwsGLtouchEventJNI(event.eventTime, event.action, event.x, event.y)
                return true
            }
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        glview = GLSurfaceView(this)
        // Must come before setRenderer, which fixes the EGL context version.
        glview.setEGLContextClientVersion(3)
        glview.holder.setFormat(PixelFormat.TRANSLUCENT)
        glview.setRenderer(Renderer())
        // Set after setRenderer, because the GL thread that receives the mode is created there;
        // native code draws only after requestRender.
        glview.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        glFrame.addView(glview, params)

        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(glFrame)
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            val insetsController = window.insetsController
            insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

    }

    override fun onResume() {
        super.onResume()
        glview.onResume()
        // The native call is queued only after the GL thread has resumed, so it runs on that
        // thread and not on the UI thread.
        glview.queueEvent { mwsObjActionJNI(OBJ_ACTION_ENTER_FOREGROUND) }
    }

    override fun onPause() {
        // Queued before the GL thread is paused, so the background notice is handed over while
        // rendering is still active.
        glview.queueEvent { mwsObjActionJNI(OBJ_ACTION_ENTER_BACKGROUND) }
        glview.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mwsClearEnvJNI()
        super.onDestroy()
    }

    fun requestRender() {
        glview.requestRender()
    }
    fun checkScreenOn(on:Int) {
        // Any nonzero value keeps the screen on; zero clears the flag.
        if (on!=0)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    fun getStorage() : String {
        var str = ""
        val storageManager = this.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val volumes = storageManager.storageVolumes
            for (volume in volumes) {
                val path = getPath.invoke(volume) as String
                if (volume.state == Environment.MEDIA_MOUNTED){
                    str += path+"/"+"\u001b" + volume.getDescription(this) +"\u001b"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return str
    }

    protected fun checkPermission(requestCode:Int) : Boolean {
        // requestCode is both the index into manifest_pms (0 to 2) and the code passed back to
        // onRequestPermissionsResult. A permission that is already granted returns true without
        // prompting.
        val permission = manifest_pms[requestCode]
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (shouldShowRequestPermissionRationale(permission)) {
            ActivityCompat.requestPermissions (this, arrayOf(permission), requestCode)
            return true
        }
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_ACCESS_FINE_LOCATION -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                }
            }
        }
    }

    protected fun alertView(message: Int) { alertView(resources.getString(message)) }
    fun startIntent(action:Int, uriStr:String) {
        val str =
            when (action) {
                0 -> Intent.ACTION_SENDTO
                1 -> Intent.ACTION_VIEW
                else -> ""
            }
        if (str.isNotEmpty())
            startActivity(Intent(str, Uri.parse(uriStr)))
    }
    fun alertView(message: String) {
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(this@BaseActivity)
            builder.setTitle(android.R.string.dialog_alert_title)
            builder.setMessage(message)
            builder.setNegativeButton(android.R.string.ok) { _, _ ->
            }
            builder.show()
        }
    }

    fun playStore(url:String) {
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(this@BaseActivity)
            builder.setTitle(android.R.string.dialog_alert_title)
            builder.setMessage(R.string.this_app_which_marked_with_asterisk_from_play_store)
            // OK opens the URL with ACTION_VIEW; Cancel only closes the dialog.
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            builder.setNegativeButton(android.R.string.cancel) { _,  _ ->

            }
            builder.show()
        }    }

    override fun onBackPressed() {
        // Native code returns true when it has handled the back press; otherwise the task moves to
        // the background and the activity is not finished.
        if (!mwsBackPressedJNI())
            moveTaskToBack(true)
    }
    fun limitedFunction(){
        // alertView posts to the main looper itself, so this adds a second hop through the view's
        // queue.
        glview.post{ alertView(R.string.you_cannot_use_this_function_in_trial_mode) }
    }

    inner class Renderer : GLSurfaceView.Renderer {
        override fun onDrawFrame(gl: GL10) {
            mwsGLstepJNI()
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            // Packs both sizes into one value: height in the upper bits, width in the low 16 bits.
            // For 1080 by 2340, 2340 shl 16 is 153354240, plus 1080 gives 153355320. A width of
            // 65536 or more would overflow into the height bits.
            mwsGLresizeJNI((height.toLong() shl 16) + width)
        }

        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            // Converts one inch to pixels, which gives the display's horizontal pixels per inch.
            val ppi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1.0f, resources.displayMetrics)
            mwsGLinitJNI(ppi)
        }
    }

}
