/*
 * Hosts a WebView that browses a fixed mobile site and watches its links and loaded resources for
 * .mp4 addresses. When one is found, the WebView client pulls out a video URL and takes the last
 * path segment as a file name, then hands both to VideoBridge.processVideo, which offers watch,
 * download or cancel in a dialog on the main thread. A shared downloadEnabled flag lets only one
 * video be handled at a time. It is cleared when a video is taken up and set again when the dialog
 * is dismissed or handling fails. Downloads go through DownloadManager into the FileUtils folder,
 * after a check that the name stays inside it.
 */
package com.talvora.home

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.talvora.R
import com.talvora.extras.FileUtils
import kotlinx.android.synthetic.main.fragment_home.*
import java.io.File
import java.net.URL
import java.net.URLDecoder

class HomeFragment : Fragment() {
    /**
     * Fetched in onCreateView from the activity's system services; startDownload enqueues through
     * it and skips the enqueue while it is null.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * Holds the last dialog shown so onDestroyView can dismiss it.
     */
    private var videoDialog: AlertDialog? = null

    companion object {
        /**
         * Companion fields are shared by every instance of the fragment, so this URL and the flag
         * below outlive any one instance in the process.
         */
        private var currentUrl: String? = null
        /**
         * True while no video is being handled; the WebView client clears it before calling
         * processVideo, and it is set back on dismiss, on a link without a video address, on a
         * blocked source or on error.
         */
        private var downloadEnabled = true

        /**
         * The folder string is joined straight to the title, so folder "/x/Videos/" and title
         * "clip.mp4" give "/x/Videos/clip.mp4". An existing file only shows a toast; any
         * exception, including the one from the folder check, ends in a "Downloading failed"
         * toast.
         */
        private fun startDownload(homeFragment: HomeFragment, url: String, title: String) {
            try {
                val downloadFolder = FileUtils.Companion.getDownloadFolder()
                val fullFileName = "$downloadFolder$title"
                // Rejects titles such as "../clip.mp4" whose resolved path would leave the folder.
                if (!isInsideFolder(File("$downloadFolder"), File(fullFileName))) {
                    throw IllegalArgumentException("invalid file name: $title")
                }
                if (File(fullFileName).exists()) {
                    Toast.makeText(
                        homeFragment.activity,
                        "Video already downloaded or added to queue",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val destination = "file://$fullFileName"
                    val uri = Uri.parse(destination)
                    val request = DownloadManager.Request(Uri.parse(url))
                    request.setDestinationUri(uri)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setAllowedOverRoaming(true)
                    request.setVisibleInDownloadsUi(false)
                    request.setAllowedOverMetered(true)
                    request.allowScanningByMediaScanner()
                    // Both Wi-Fi and mobile data are allowed, in line with the roaming and metered
                    // settings above.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    request.setTitle(title)
                    homeFragment.downloadManager?.enqueue(request)
                    Toast.makeText(homeFragment.activity, "Added to download queue", Toast.LENGTH_LONG)
                        .show()
                }
            } catch (e: Exception) {
                Toast.makeText(homeFragment.activity, "Downloading failed", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links. The file path must
         * start with the folder path plus one separator, so "/d/Videos2/a" does not pass for
         * folder "/d/Videos", and the folder itself does not pass either.
         */
        private fun isInsideFolder(folder: File, file: File): Boolean {
            val folderPath = folder.canonicalFile.path
            val filePath = file.canonicalFile.path
            val prefix = if (folderPath.endsWith(File.separator)) folderPath else folderPath + File.separator
            return filePath.startsWith(prefix)
        }

        private fun isDownloadEnabled(): Boolean {
            return downloadEnabled
        }

        private fun setDownloadEnabled(enabled: Boolean) {
            downloadEnabled = enabled
        }

        /**
         * Plain substring match anywhere in the URL, so a query string naming either host also
         * counts; null gives false.
         */
        private fun isCopyrightedSource(url: String?): Boolean {
            return url?.let {
                (it.contains("google.com/") || it.contains("youtube.com/"))
            } ?: false
        }

        private fun getCurrentUrl(): String? {
            return currentUrl
        }

        private fun setCurrentUrl(currentUrl: String?) {
            this.currentUrl = currentUrl
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "NewApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.run {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            settings.loadsImagesAutomatically = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            // JavaScript must be on for page scripts to reach the bridge registered below.
            settings.javaScriptEnabled = true
            settings.userAgentString =
                "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17"
            // Page scripts can call processVideo(url, id) directly through this name.
            addJavascriptInterface(this@HomeFragment.VideoBridge(), "FBDownloader")
            CookieManager.getInstance().run {
                acceptCookie()
                // flush and the third-party cookie setting exist only from API 21.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    flush()
                    setAcceptThirdPartyCookies(webView, true)
                }
            }
            webChromeClient = ProgressChromeClient()
            webViewClient = VideoWebViewClient()
            loadUrl("https://m.facebook.com")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // the dialog goes with the screen, and its dismiss lets the next video be handled
        videoDialog?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // With no activity the null result cannot be cast to the non-null type, so this throws.
        downloadManager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    private inner class VideoWebViewClient : WebViewClient() {
        /**
         * Only links containing ".mp4" are handled as videos; any other link is loaded into the
         * same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.contains(".mp4")) {
                if (isDownloadEnabled()) {
                    setDownloadEnabled(false)
                    try {
                        val decodedUrl = URLDecoder.decode(url, "ASCII")
                        if (decodedUrl.contains("src=")) {
                            if (decodedUrl.contains("&source")) {
                                // the video address lies between "src=" and "&source"
                                val start = decodedUrl.indexOf("src=")
                                val end = decodedUrl.indexOf("&source")
                                setCurrentUrl(decodedUrl.substring(start, end))
                                // If "https:" is absent, indexOf gives -1 and substring throws,
                                // which lands in the catch below.
                                setCurrentUrl(getCurrentUrl()!!.substring(getCurrentUrl()!!.indexOf("https:")))
                                // The id is the last segment of the URL path, without any query.
                                val path = Uri.parse(URL(getCurrentUrl()).path)
                                VideoBridge().processVideo(
                                    getCurrentUrl()!!,
                                    path.lastPathSegment!!
                                )
                                // Returning true stops the WebView from following the link; the
                                // flag stays cleared until the dialog is dismissed.
                                return true
                            }
                        }
                        // no video address in the link: let the next video be handled
                        setDownloadEnabled(true)
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        setDownloadEnabled(true)
                        return false
                    }
                }
            } else {
                view.loadUrl(url)
            }
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
        }

        /**
         * Catches videos the page player fetches without any click. The raw URL goes to
         * processVideo, while the id comes from the decoded URL's path.
         */
        override fun onLoadResource(view: WebView, url: String) {
            if (url.contains(".mp4")) {
                if (isDownloadEnabled()) {
                    setDownloadEnabled(false)
                    try {
                        val decodedUrl = URLDecoder.decode(url, "ASCII")
                        if (url.contains(".mp4")) {
                            setCurrentUrl(decodedUrl)
                            val path = Uri.parse(URL(getCurrentUrl()).path)
                            VideoBridge().processVideo(url, path.lastPathSegment!!)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        setDownloadEnabled(true)
                    }
                }
            }
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 the bar is hidden; any lower value shows it again, so a new page load brings
            // it back.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else {
                // The animated setProgress overload exists only from API 24.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    progressBar.setProgress(newProgress, true)
                } else {
                    progressBar.progress = newProgress
                }
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    inner class VideoBridge {
        // A page script calls this on the WebView's bridge thread, so the toast and the dialog
        // are made on the main thread.
        @JavascriptInterface
        fun processVideo(url: String, id: String) = requireActivity().runOnUiThread {
            // On a blocked source the flag is set back at once, and the exception thrown after the
            // toast is caught and only printed, so nothing leaves the method.
            if (isCopyrightedSource(url)) {
                try {
                    Toast.makeText(
                        activity,
                        "Cannot download copyrighted material",
                        Toast.LENGTH_LONG
                    ).show()
                    // no dialog to dismiss: let the next video be handled
                    setDownloadEnabled(true)
                    throw Exception("copyrighted material: $url")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Each button dismisses the dialog first, which fires the dismiss listener and
                // re-enables handling before the watch or download step runs.
                with(AlertDialog.Builder(requireActivity())) {
                    setTitle("What would you like to do with this video?")
                    setPositiveButton("WATCH", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            // Hands the URL and id to FileUtils to open the video.
                            FileUtils.Companion.openFile(requireActivity(), url, id)
                        }
                    })
                    setNegativeButton("DOWNLOAD", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            // The id becomes the file name, checked there against the download
                            // folder.
                            startDownload(this@HomeFragment, url, id)
                        }
                    })
                    //dismiss dialog
                    setNeutralButton("CANCEL") { dialog, _ -> dialog.dismiss() }
                    // allow the next video to be handled
                    setOnDismissListener { setDownloadEnabled(true) }
                    // show() returns the dialog, kept so onDestroyView can dismiss it.
                    videoDialog = show()
                }
            }
        }
    }
}
