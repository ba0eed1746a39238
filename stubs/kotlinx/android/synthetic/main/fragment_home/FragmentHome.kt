// Stand-in for the accessors that the Kotlin Android Extensions plugin made for fragment_home
// (its served compiler plugin cannot run here): each finds the view by its id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_home

import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.talvora.R

/**
 * Looked up on every read, where the plugin's accessors cache each view.
 */
val Fragment.webView: WebView
    get() = requireView().requireViewById<WebView>(R.id.webView)

val Fragment.progressBar: ProgressBar
    get() = requireView().requireViewById<ProgressBar>(R.id.progressBar)
