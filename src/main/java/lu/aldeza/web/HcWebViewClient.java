/*
 * Connects a custom web view's page lifecycle to the app. A connection failure loads a bundled
 * error page. Links with phone, SMS, mail, "out-app:" or PDF targets go to other apps through a
 * view intent. Every resource load and every finished page pushes the bridge script and device
 * statuses into the page. On page finish it also sends the encoded storage, performs any pending
 * redirect, fills the error page texts, hides the activity's progress bar and resumes or starts
 * location updates.
 */
package lu.aldeza.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.syvicol.R;

import org.apache.commons.io.IOUtils;

public class HcWebViewClient extends WebViewClient {

    private static final String TAG = "HcWebViewClient";
    /**
     * Matches the platform's host-lookup failure code, which is the only error that switches to
     * the offline page.
     */
    private static final int INTERNET_CONNECTION_ERROR = -2;
    /**
     * Bundled asset page; onPageFinished recognises it by this exact URL and fills in its texts.
     */
    private static final String FALLBACK_URL = "file:///android_asset/connection_error_view.html";

    private boolean loaded = false;
    private boolean apiLoaded = false;
    /**
     * Wrapper view this client was built for; several calls go through it rather than through the
     * callback's view argument.
     */
    private final HcWebView webView;

    public HcWebViewClient(final HcWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (errorCode == INTERNET_CONNECTION_ERROR) {
            // The view is marked offline before the fallback loads, so the offline state is
            // already set when the error page finishes.
            webView.setOnline(false);
            view.loadUrl(FALLBACK_URL);

        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // The scheme test ignores case because it lowercases first; for example, "TEL:123" is
            // handed off just like "tel:123".
            if (url.toLowerCase(Locale.getDefault()).startsWith("tel:") || url.toLowerCase(Locale.getDefault()).startsWith("sms:") || url.toLowerCase(Locale.getDefault()).startsWith("mailto:") || url.toLowerCase(Locale.getDefault()).startsWith("out-app:")) {

                if (url.toLowerCase(Locale.getDefault()).startsWith("tel:") || url.toLowerCase(Locale.getDefault()).startsWith("sms:") || url.toLowerCase(Locale.getDefault()).startsWith("mailto:")) {
                    // open phone and mail apps: their scheme in lower case, the rest as it is
                    url = url.substring(0, url.indexOf(':')).toLowerCase(Locale.getDefault()) + url.substring(url.indexOf(':'));
                }

                if (url.toLowerCase(Locale.getDefault()).startsWith("out-app:")) {
                    url = url.replaceAll("out-app:", "");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
                // Returning true keeps the web view from loading the link itself.
                return true;
            }

            else if (url.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                // Matches only URLs whose text ends in ".pdf", so "doc.pdf?x=1" stays inside the
                // web view.
                Log.d(TAG, "Should prevent loading URL " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }

        }
        catch (Exception malformedURLException) {
            // Any failure is caught here, including a parse error or no app for the intent, and
            // the link is still reported as handled, so nothing loads.
            Log.d(TAG, "Malformed url exception", malformedURLException);
            return true;
        }

        Log.d(TAG, "Should not prevent loading URL " + url);
        try {
            // Compares the service's base host with the target's host and calls setCanGoBack("")
            // when they differ; if either URL is malformed, it only logs and loading goes on.
            String host = new URL(((HcWebView) view).getService().getUrl()).getHost();
            URL hostUrlLoading = new URL(url);
            if (host != null && !host.equals(hostUrlLoading.getHost())) {
                webView.setCanGoBack("");
            }
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "Malformed url exception " + e.getLocalizedMessage());
        }


        // Links that reach this line load inside the web view through the default handling.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {

        // Runs once per loaded resource, so the script and statuses are sent many times per page;
        // injectJS removes the earlier script element first.
        injectJS(view);

        setStatusesComponents();
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Both flags are cleared at each page start.
        if (loaded) {
            loaded = false;
        }
        if (isApiLoaded()) {
            apiLoaded = false;
        }

        // Relies on the web view's context being an HcActivity; any other context throws a
        // ClassCastException.
        HcActivity hcActivity = (HcActivity) webView.getContext();
        hcActivity.getProgressBar().setVisibility(View.VISIBLE);


        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        Log.i(TAG, "Loading url " + url);

        // Init geolocation and back navigation in the JS API
        view.loadUrl("javascript: window.cityapp.registerAppForGeolocation();");
        this.webView.loadUrl("javascript: window.cityapp.initCanGoBack()");
        // Sending storage
        try {
            // The storage is Base64-encoded over UTF-8 bytes so that quotes and non-ASCII text
            // cannot break the single-quoted JavaScript argument.
            String json = ((HcWebView) view).getStorage().toString();
            Log.d(TAG, "Json " + json);
            String storage = (json.isEmpty()) ? "" : json;
            storage = Base64.encodeToString(storage.getBytes("UTF-8"), Base64.NO_WRAP);
            Log.d(TAG, "window.cityapp.setStorage('"+storage+"')".trim());
            webView.loadUrl("javascript: window.cityapp.setStorage(' "+storage+"');");
        } catch (Exception e) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Error when trying to serialize storage object");
        }

        // Need to redirect ?
        if (this.webView.getUrlToRedirectAfterLoad() != null) {
            // The pending redirect runs once and is then cleared, so later page finishes do not
            // repeat it.
            this.webView.loadUrl(this.webView.getUrlToRedirectAfterLoad());
            // Reset redirect
            this.webView.setUrlToRedirectAfterLoad(null);
        }

        // Only the fallback page gets its OK button and message, taken from string resources and
        // passed to that page's setValues function.
        if (FALLBACK_URL.equals(url)) {
            String ok = this.webView.getContext().getResources().getString(R.string.button_ok);
            String text = this.webView.getContext().getResources().getString(R.string.connection_error);
            this.webView.loadUrl("javascript: setValues('" + ok + "','"+ text +"')");
        }



        HcActivity hcActivity = (HcActivity) webView.getContext();
        hcActivity.getProgressBar().setVisibility(View.INVISIBLE);

        // If a location manager already exists, it is resumed and the last known fix is replayed
        // to the page; otherwise listening starts.
        if (((HcActivity) this.webView.getContext()).geolocationManager != null) {
            // Resume geolocation, in case it has been stopped
            ((HcActivity) this.webView.getContext()).geolocationManager.resumeGeolocation();

            // If any location is available, notify the webview with last location
            if (((HcActivity) this.webView.getContext()).geolocationManager.getBestLastKnownLocation() != null) {
                ((HcActivity) this.webView.getContext()).onLocationChanged(((HcActivity) this.webView.getContext()).geolocationManager.getBestLastKnownLocation());
            }
        } else {
            ((HcActivity) this.webView.getContext()).startListeningLocation();
        }

        ((HcActivity) this.webView.getContext()).refreshGpsStatus();

        setStatusesComponents();

        super.onPageFinished(view, url);
    }

    /**
     * Reads the asset script, fills its placeholders and Base64-encodes it so it fits inside a
     * single-quoted literal. The page decodes it with atob and appends it to the head as the
     * element with id "cityapp", after removing any earlier copy.
     */
    private void injectJS(WebView view) {
        try (InputStream script = webView.getContext().getAssets().open("cityapp.js")) {
            String data = IOUtils.toString(script);
            String embedded = Base64.encodeToString(buildCityApp(data).getBytes(), Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {" +
                    "if(document.getElementById('cityapp')) { document.getElementById('cityapp').remove();}" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script !!!
                    "script.innerHTML = window.atob('" + embedded + "');" +
                    "script.id = 'cityapp';" +
                    "parent.appendChild(script);" +
                    "})()");
        } catch (Exception e) {
                // A failure is only logged, and the page keeps loading without the bridge script.
                Log.e(TAG, "Exception while injecting JavaScript file inside WV", e);
        }

    }

    private String buildCityApp(String data) {
        // Replaces every occurrence of each of the four placeholders; the UUID is upper-cased
        // first.
        String dataWithApi = data.replace("[webviewIdentifier]", webView.getService().getIdentifier())
                .replace("[version]", CityAppConfiguration.getSharedInstance().getVersion())
                .replace("[uuid]", CityAppConfiguration.getSharedInstance().getUuid().toUpperCase())
                .replace("[appScheme]", CityAppConfiguration.getSharedInstance().getAppScheme());
        return dataWithApi;
    }


    /**
     * The values are inserted as they print, without quotes, so each must print as a valid
     * JavaScript literal such as true or 1.
     */
    private void setStatusesComponents() {
        webView.loadUrl("javascript: window.cityapp.setNfcStatus(" + CityAppConfiguration.getSharedInstance().getNfcStatus() + ");");
        webView.loadUrl("javascript: window.cityapp.setPushStatus(" + CityAppConfiguration.getSharedInstance().getPushStatus() + ");");
        webView.loadUrl("javascript: window.cityapp.setGpsStatus(" + CityAppConfiguration.getSharedInstance().getGpsStatus() + ");");
        webView.loadUrl("javascript: window.cityapp.setBluetoothStatus(" + CityAppConfiguration.getSharedInstance().getBluetoothStatus() + ");");
    }

    /**
     * Reports the flag that onPageStarted clears.
     */
    public boolean isApiLoaded() {
        return apiLoaded;
    }

}
