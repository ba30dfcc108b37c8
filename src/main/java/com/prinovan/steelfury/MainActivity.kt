/*
 * Shows the game in a JavaScript-enabled WebView loaded from a loopback asset server, gives the
 * page a LanServerManager as LanServer, and shuts its servers down on destroy.
 */
package com.prinovan.steelfury

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var lanServerManager: LanServerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // post runs the evaluation on the WebView's UI thread whichever thread fires the callback,
        // and the && guard skips pages without onLanEvent.
        lanServerManager = LanServerManager(this) { json ->
            webView.post { webView.evaluateJavascript("window.onLanEvent && window.onLanEvent($json)", null) }
        }
        webView.addJavascriptInterface(lanServerManager, "LanServer")
        webView.loadUrl("http://127.0.0.1:${lanServerManager.ensureLocalAssetServer()}/index.html")
    }

    override fun onDestroy() {
        lanServerManager.shutdownAll()
        super.onDestroy()
    }
}
