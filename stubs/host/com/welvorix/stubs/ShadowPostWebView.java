package com.welvorix.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine's POST load (Robolectric's WebView has none): the page is loaded
 * as by loadUrl, and the form data sent with it is kept for the test to send on.
 */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    private byte[] mPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        mPostData = postData;
        loadUrl(url);
    }

    /** The form data of the last postUrl, or null. */
    public byte[] getLastPostData() {
        return mPostData;
    }
}
