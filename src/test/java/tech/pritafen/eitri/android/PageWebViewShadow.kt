package tech.pritafen.eitri.android

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView has no engine, so it has no handler while attached; a real WebView posts to
 * the main thread's. The SDK only evaluates scripts on a WebView that has one. Every evaluated
 * script is kept, as the page would see them in turn, and the page takes the size it is given.
 */
@Implements(WebView::class)
class PageWebViewShadow : ShadowWebView() {
    val evaluatedScripts = mutableListOf<String>()

    @RealObject
    private lateinit var page: WebView

    companion object {
        /** Every URL any WebView loaded. */
        val loadedUrls = mutableListOf<String>()
    }

    @Implementation
    protected fun getHandler(): Handler = Handler(Looper.getMainLooper())

    /** The engine places the page where its layout puts it. */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        ReflectionHelpers.setField(View::class.java, page, "mLeft", left)
        ReflectionHelpers.setField(View::class.java, page, "mTop", top)
        ReflectionHelpers.setField(View::class.java, page, "mRight", right)
        ReflectionHelpers.setField(View::class.java, page, "mBottom", bottom)
        return true
    }

    /** The engine gives the page the size its parent offers. */
    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ReflectionHelpers.callInstanceMethod<Any>(
            View::class.java, page, "setMeasuredDimension",
            ClassParameter.from(Int::class.javaPrimitiveType, View.MeasureSpec.getSize(widthMeasureSpec)),
            ClassParameter.from(Int::class.javaPrimitiveType, View.MeasureSpec.getSize(heightMeasureSpec)),
        )
    }

    @Implementation
    override fun loadUrl(url: String) {
        loadedUrls.add(url)
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluatedScripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
