/*
 * Hosts a WebView that shows a page from the app's own site and keeps browsing inside the app
 * while links stay on that domain. The companion builds the start URL from an endpoint plus user
 * and base query parameters. Subclasses put that URL into the args Bundle under the shared key,
 * and the init block reads it into currentUrl. The page client updates currentUrl as pages start,
 * so reattaching and saved view state use the latest address. ChromeClient drives progressBar,
 * fullscreen video through applyFullscreen, and file picks, which onActivityResult answers.
 */
package browser

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.controller.BaseController
import app.controller.ContainerController
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import units.ActivityType
import units.Signer
import logging.Logger
import name.cpr.VideoEnabledWebView
import name.cpr.VideoEnabledWebChromeClient

/**
 * Controller for in-app browsing
 */
abstract class BrowserController(args: Bundle) : BaseController(args) {
    companion object {
        private val urlKey = "BROWSER_URL"
        private const val FILE_CHOOSER_REQUEST_CODE = 71
        fun getUrlKey() = urlKey
        /**
         * Parameters merge in the order user, base, additional, and later putAll calls overwrite
         * equal keys, so a caller's additionalParams beat base params, which beat user params.
         * With no saved user, only base and additional params are added. For endpoint "forum" the
         * path is the Climb base URL followed by "/forum".
         */
        fun buildUrl(endpoint: String, additionalParams: Map<String,String>? = null): String {
            val api = AppServices.createApi()
            val params = mutableMapOf<String,String>()
            val baseUrl = ActivityType.Climb.getBaseUrl()+"/"+endpoint

            val user = AppPreferences.user
            user?.let {
                params.put("email",it.email)
                params.put("s",Signer.sign(it.email+"SIGNATURE_SALT"))
                params.putAll(api.buildUserParams(user))
            }
            params.putAll(api.buildBaseParams())

            additionalParams?.let{params.putAll(it)}
            return buildUrl(baseUrl,params)
        }
        @JvmName("buildRawUrl")
        private fun buildUrl(rawUrl: String, params: Map<String,String>): String =
                rawUrl.toHttpUrlOrNull()?.let {
                    val b = it.newBuilder()
                    for(p in params) {
                        b.addQueryParameter(p.key,p.value)
                    }
                    b.build().toString()
                } ?: throw Exception("Unable to build url")
    }

    /**
     * These are set only in onCreateView, so before a view exists the safe calls here and below do
     * nothing.
     */
    private var webView: VideoEnabledWebView? = null
    private var chromeClient: VideoEnabledWebChromeClient? = null
    private var floatingButtonLayout: View? = null
    /**
     * ChromeClient reads this on every progress change; it is assigned in onCreateView before the
     * client is attached.
     */
    lateinit var progressBar: ProgressBar

    /**
     * Starts as the args URL (empty if absent) and then follows each page start and any restored
     * view state; onAttach loads it whenever the WebView shows a different address.
     */
    var currentUrl = ""
    /**
     * Pending WebView file-chooser answer, held from onShowFileChooser until onActivityResult.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    init {
        currentUrl = args.getString(urlKey, "")
    }

    /**
     * Steps back through WebView history first; only when there is none does the base controller
     * handle back.
     */
    override fun onBackPressed(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The callback must always be answered, also with null on cancel, or the chooser won't open again
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            // Cleared after use so a later result with the same request code doesn't answer a
            // callback that was already answered.
            filePathCallback = null
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Comparing first means reattaching while on the same page doesn't start a fresh load.
        webView?.let {
            if (it.url != currentUrl) {
                it.loadUrl(currentUrl)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_browser, container, false)

        webView = view.findViewById(R.id.webview)
        // JavaScript is on; wide viewport with overview mode lets pages lay out at their own width
        // and zoom out to fit the screen.
        webView?.settings?.loadsImagesAutomatically = true
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        progressBar = view.findViewById(R.id.progress_bar)

        floatingButtonLayout = view.findViewById(R.id.floating_button_layout)
        view.findViewById<View>(R.id.share_button).setOnClickListener { onShareClick(it) }
        view.findViewById<View>(R.id.reload_button).setOnClickListener { onReloadClick(it) }

        // Video-related setup
        val nonVideoLayout: View = view.findViewById(R.id.nonVideoLayout)
        val videoLayout: ViewGroup = view.findViewById(R.id.videoLayout)
        val loadingView = inflater.inflate(R.layout.view_loading_video, null)
        // The client gets both layouts and the loading view; its fullscreen toggle callback drives
        // applyFullscreen.
        val client = ChromeClient(nonVideoLayout, videoLayout, loadingView, this, webView)
        client.setOnToggledFullscreen { applyFullscreen(it) }
        webView?.setWebChromeClient(client)
        chromeClient = client

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                url?.let { currentUrl = it }
            }

            // String overload used on older platform versions. Links whose host doesn't contain
            // the Climb domain open in an external app and return true to stop the WebView load;
            // others load here. A null host makes the check null rather than false, so such URLs
            // also load here, and any parse error is logged and the URL loads here too.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return url?.let {
                    try {
                        val uri = Uri.parse(it)
                        if (uri.host?.contains(ActivityType.Climb.getDomain()) == false) {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                            true
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        Logger.error(e,"Error processing link")
                        false
                    }

                } ?: false
            }


            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return request?.let {
                    try {
                        if (it.url?.host?.contains(ActivityType.Climb.getDomain()) == false) {
                            startActivity(Intent(Intent.ACTION_VIEW, it.url))
                            true
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        Logger.error(e,"Error processing link 2")
                        false
                    }
                } ?: false
            }

        }

        return view
    }

    /**
     * A saved URL replaces the args URL only when present and non-empty; onAttach then loads it.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        savedViewState.getString(urlKey)?.let {
            if (!it.isNullOrEmpty()) {
                currentUrl = it
            }
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        // The WebView's URL is null before any load; nothing is stored then, and restoring keeps
        // the args URL.
        webView?.url?.let { outState.putString(urlKey, it) }
    }

    /**
     * Sends the displayed address as plain text through the system chooser; does nothing when no
     * page has loaded.
     */
    private fun onShareClick(v: View) {
        webView?.url?.let {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, it)
            startActivity(Intent.createChooser(share, "Please choose share method"))
        }
    }

    private fun onReloadClick(v: View) {
        webView?.reload()
    }

    /**
     * Switches the window in or out of fullscreen for video playback
     */
    private fun applyFullscreen(fullscreen: Boolean) {
        // Fullscreen ORs in the fullscreen and keep-screen-on flags, leaving other window flags
        // intact, while the else branch clears exactly those two with AND of their inverses.
        // Reassigning window.attributes applies the change. The floating buttons are hidden and
        // the parent container's top margin collapses, both restored on exit.
        if (fullscreen) {
            activity?.window?.let { window ->
                window.attributes?.let { winParams ->
                    winParams.flags = winParams.flags or (WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    window.attributes = winParams
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE)
                }
            }
            floatingButtonLayout?.visibility = View.INVISIBLE
            (parentController as? ContainerController)?.collapseTopMargin(true)
        } else {
            activity?.window?.let { window ->
                window.attributes?.let { winParams ->
                    winParams.flags = winParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    window.attributes = winParams
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
            floatingButtonLayout?.visibility = View.VISIBLE
            (parentController as? ContainerController)?.animateTopMargin(true)
        }
    }


    class ChromeClient(nonVideoLayout: View, videoLayout: ViewGroup, loadingView: View?,
                       val controller: BrowserController,
                       webView: VideoEnabledWebView?)
        : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The bar is shown again only when a load below 100 starts while it is hidden, and
            // hidden at 100 or more. Example: 35 makes it visible, 100 makes it gone.
            if (newProgress < 100 && controller.progressBar.visibility == View.GONE) {
                controller.progressBar.visibility = View.VISIBLE
            } else if (newProgress >= 100) {
                controller.progressBar.visibility = View.GONE
            }
            controller.progressBar.progress = newProgress
        }

        override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            // Stored before launching the picker, since onActivityResult answers it later;
            // returning true tells the WebView the app will answer the callback.
            controller.filePathCallback = filePathCallback
            fileChooserParams?.createIntent()?.let {
                controller.startActivityForResult(it, FILE_CHOOSER_REQUEST_CODE)
            } ?: Logger.warn("WebView fileChooserParams null")

            return true
        }

    }
}
