// Stand-in for VideoEnabledWebView (cprcrack, name.cpr) written for this project (not served, and
// no copy in the repository): the WebView that a VideoEnabledWebChromeClient shows full-screen
// video for. The app uses only what WebView itself offers.
package name.cpr

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

open class VideoEnabledWebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
