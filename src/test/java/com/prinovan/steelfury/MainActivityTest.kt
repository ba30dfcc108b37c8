package com.prinovan.steelfury

import android.webkit.WebView
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startServesThePageFromTheAssetServer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity).contentView as WebView
        val url = URL(shadowOf(webView).lastLoadedUrl)
        assertEquals("127.0.0.1", url.host)
        assertEquals("/index.html", url.path)
        Socket(url.host, url.port).use { s ->
            s.getOutputStream().write("GET ${url.path} HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            // readBytes only returns once the server closes the connection, so this also needs the
            // asset server to close after one response.
            val response = String(s.getInputStream().readBytes())
            assertTrue(response, response.startsWith("HTTP/1.1 200 OK"))
            assertTrue(response.contains("Placeholder page"))
        }
    }
}
