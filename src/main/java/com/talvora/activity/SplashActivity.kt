/*
 * Shows a splash layout and, 2000 ms later, checks write and read storage permissions. If both are
 * held, it opens HomeActivity and finishes itself. If not, it asks through EasyPermissions with
 * request code 1002. The system's answer is passed back to EasyPermissions, which reruns the same
 * check through the 1002 annotation once every permission is granted. A small list pipeline
 * printed at startup does not affect this flow.
 */
package com.talvora.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.talvora.R
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.util.Comparator

class SplashActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Created with no argument, the Handler binds to the Looper of the thread that builds the
     * activity.
     */
    private val handler = Handler()
    private val permissionRetryTask = PermissionRetryTask()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Keeps "avocado" and "apple", sorts them to "apple", "avocado", and prints APPLE then
        // AVOCADO.
        var res = listOf("banana", "avocado", "apple", "kiwifruit")
                .filter { it.startsWith("a") }
                .sortedWith(NullSafeComparator())
                .map { it.toUpperCase() }
        for (item in res) {
            println(item)
        }

        // The check runs 2000 ms later on this thread's Looper, unless the screen is destroyed
        // before then.
        handler.postDelayed(permissionRetryTask, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(permissionRetryTask)
    }

    inner class PermissionRetryTask : Runnable {
        override fun run() {
            requestPermissionForStorage()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions then calls the granted or denied callback. When all permissions are
        // granted, it also invokes methods annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(1002)
    fun requestPermissionForStorage() {
        this.let {
            if (EasyPermissions.hasPermissions(it, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)) {
                it.startActivity(Intent(it, HomeActivity::class.java))
                finish()
            } else {
                // The code 1002 must match the annotation above, or a later grant would not rerun
                // this method.
                EasyPermissions.requestPermissions(it, getString(R.string.rationale_storage), 1002, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * The same reference, including two nulls, compares as equal, and null sorts before any value.
     * Non-null values are cast to String, so any other type throws ClassCastException.
     */
    class NullSafeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            if (o1 === o2) {
                return 0
            }
            if (o1 == null) {
                return -1
            }
            if (o2 == null) {
                return 1
            }
            return (o1 as String).compareTo(o2 as String)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    /**
     * Left empty, so a denial keeps the user on the splash screen with no further prompt.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }
}
