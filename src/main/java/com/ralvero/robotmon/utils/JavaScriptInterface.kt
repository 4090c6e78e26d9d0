/*
 * Exposes overlay control and script running to the script's page. Calls that move, pause or
 * resume are handed to the service's thread through postDelayedZero and return at once, while the
 * position getters read the service's fields directly. runScript streams the engine's output back
 * by building a call to a page function and evaluating it in the service's web view.
 */
package com.ralvero.robotmon.utils

import android.webkit.JavascriptInterface
import com.ralvero.robotmon.FloatingWidgetService
import io.grpc.stub.StreamObserver
import org.json.JSONObject
import rpc.GrpcApi
import script.rpc.LogMessage

/**
 * The bridge that the script's page calls as window.JavaScriptInterface. The page calls come on a
 * thread of their own; whatever touches the overlay is posted to the service's thread.
 */
class JavaScriptInterface(
    private val service: FloatingWidgetService,
    private val grpcClient: GrpcApi
) {

    @JavascriptInterface
    fun pauseScript() = service.postDelayedZero { service.pauseScript() }

    @JavascriptInterface
    fun resumeScript() = service.postDelayedZero { service.resumeScript() }

    @JavascriptInterface
    fun moveOverlay(x: Int, y: Int) = service.postDelayedZero { service.moveOverlay(x, y) }

    @JavascriptInterface
    fun getOverlayX(): Int = service.overlayX

    @JavascriptInterface
    fun getOverlayY(): Int = service.overlayY

    /**
     * Runs script text in the engine; each line that it prints is passed to the page's function
     * named by callback, as one string argument.
     */
    @JavascriptInterface
    fun runScript(js: String, callback: String) {
        grpcClient.execute(js, object : StreamObserver<LogMessage> {
            override fun onNext(value: LogMessage) = toPage(callback, value.message)

            override fun onError(t: Throwable) = toPage(callback, t.toString())

            override fun onCompleted() {}
        })
    }

    /**
     * JSONObject.quote makes a quoted, escaped string literal: the callback log with the text say
     * "hi" gives log("say \"hi\"").
     */
    private fun toPage(function: String, text: String) = service.postDelayedZero {
        service.webView.evaluateJavascript("$function(${JSONObject.quote(text)})", null)
    }
}
