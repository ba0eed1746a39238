/*
 * Extends the multidex application base, and its onCreate runs three setup steps in order after
 * the base call. It stores this instance in AppHolder.app and turns analytics collection on. It
 * hashes each signing certificate, with any failure logged rather than thrown. It resets the font
 * scale to 1.0 so that sp sizes render like dp.
 */
package com.talvora

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class TalvoRaApp : MultiDexApplication() {
    @JvmField
    var analytics: FirebaseAnalytics? = null

    override fun onCreate() {
        super.onCreate()
        AppHolder.app = this
        analytics = FirebaseAnalytics.getInstance(this)
        analytics?.setAnalyticsCollectionEnabled(true)

        // Computes the Base64 SHA hash of each signing certificate; the result is not kept
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            // The !! throws a NullPointerException when no signatures are returned, and the
            // generic Exception branch below catches and logs it.
            for (signature in info.signatures!!) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // Flag 0 is Base64.DEFAULT, which ends the encoded text with a line break.
                String(Base64.encode(md.digest(), 0))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("no such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("exception", e.toString())
        }

        // Keeps text at its default size whatever the system font scale
        if (resources.configuration.fontScale != 1.0f) {
            resources.configuration.fontScale = 1.0f
            val metrics = resources.displayMetrics
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Refills the metrics from the default display before scaledDensity is overwritten.
            windowManager.defaultDisplay.getMetrics(metrics)
            // With fontScale forced to 1.0, scaledDensity equals density (for example 2.75 becomes
            // 2.75), so 1sp equals 1dp.
            metrics.scaledDensity = resources.configuration.fontScale * metrics.density
            resources.updateConfiguration(resources.configuration, metrics)
        }
    }
}
