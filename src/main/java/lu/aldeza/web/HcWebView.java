/*
 * A WebView that hosts one Service's web page inside HcActivity and bridges it to native code. The
 * constructor enables JavaScript and DOM storage, exposes HcWebViewInterface to the page as
 * "Android", and installs the chrome and view clients. It also hides the view, tags the user agent
 * with the app version and parses the service's authorized domains. Native features call back into
 * the page by named JavaScript functions. Back handling, redirects and refreshes reach the hosting
 * activity by casting the context, so the context must be an HcActivity on those paths.
 */
package lu.aldeza.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.web.AbstractWebView;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.BuildConfig;
import lu.aldeza.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

public class HcWebView extends AbstractWebView {

    private static final String TAG = "HcWebView";
    private static final int DEBUG_FLAG = 0;

    /**
     * Marks which shared-preference keys belong to the page's storage. getStorage strips this
     * prefix, and getStoragePrefix exposes it.
     */
    private final String STORAGE_PREFIX = "cityAppStorage";

    private Context context;
    private Service service;
    private String urlToRedirectAfterLoad;
    /**
     * Starts true; refresh does nothing while it is false.
     */
    private boolean isOnline = true;
    private boolean isLocalized = false;

    /**
     * Names of page JavaScript functions. They stay null until set, and the callback methods pass
     * them to executeJavaScript as they are.
     */
    private String successCallbackMethod;
    private String errorCallbackMethod;

    // Authorized domains
    private List<String> authorizedDomains;

    private HcWebViewClient webViewClient;
    private HcWebChromeClient videoChromeClient;

    /**
     * Tri-state value set from outside. "YES" and "NO" choose fixed behaviour; anything else,
     * including the initial empty string, falls back to the WebView history.
     */
    private String canGoBack = "";

    public HcWebView(Context context, Service service) {
        super(context);
        this.context = context;
        this.service = service;


        Log.d(TAG, "Initializing WebView...");
        getSettings().setJavaScriptEnabled(true);
        // Exposes the interface object to page scripts as window.Android.
        addJavascriptInterface(new HcWebViewInterface(context, this), "Android");

        getSettings().setDatabaseEnabled(true);
        // DOM storage and databases let the page keep its localStorage data between loads.
        getSettings().setDomStorageEnabled(true);

        setScrollbarFadingEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        videoChromeClient = new HcWebChromeClient(context, this);
        this.setWebChromeClient(videoChromeClient);

        webViewClient = new HcWebViewClient(this);
        this.setWebViewClient(webViewClient);

        // Hide content until javascript handle it
        setVisibility(INVISIBLE);

        // Append mobile app version information to user-agent of webview
        String userAgent = getSettings().getUserAgentString();
        // For example, flavor "x", version "1.0" and code 1 append " | HOTCITY Mobile App x
        // Android Version=[1.0] Build=[1]" to the default agent.
        String appendedUA = userAgent + " | HOTCITY Mobile App " + BuildConfig.FLAVOR + " Android Version=[" + BuildConfig.VERSION_NAME + "] Build=[" + BuildConfig.VERSION_CODE + "]";
        getSettings().setUserAgentString(appendedUA);

        initializeAuthorizedDomains();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int appFlags = applicationInfo.flags;
            // Remote debugging is turned on only for debuggable builds, read from the application
            // flags rather than from BuildConfig.DEBUG.
            boolean isDebug = (0 != (appFlags & ApplicationInfo.FLAG_DEBUGGABLE));

            if (isDebug) {
                setWebContentsDebuggingEnabled(true);
            }

        }
    }


    public void handleBackAction() {
        if ("YES".equals(canGoBack)) {
            // "YES" hands navigation to back() and "NO" closes the activity. Otherwise the
            // WebView's own history is used before closing.
            back();
        } else if ("NO".equals(canGoBack)) {
            // Posted to the view's handler so that finish runs later on the UI thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((HcActivity) context).finish();
                }
            });
        } else if (canGoBack()) {
            goBack();
        } else {
            ((HcActivity) context).finish();
        }
    }


    public JSONObject getStorage() {
        Log.d(TAG, "Get storage for app");
        JSONObject jsonObject = new JSONObject();
        Log.d(TAG, "Initializing shared preferences");
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                DeviceConfigurationManager.buildAppPreference(),
                Context.MODE_PRIVATE);
        // Copy prefixed entries, without the prefix, into the json storage
        try {
            Map<String, ?> allEntries = sharedPreferences.getAll();
            for (String entryKey : allEntries.keySet()) {
                if (entryKey != null && entryKey.startsWith(STORAGE_PREFIX)) {
                    // Each prefixed value must be a String; any other stored type makes this cast
                    // throw, and the JSONException catch does not handle that.
                    String value = (String) allEntries.get(entryKey);
                    // For example, the key "cityAppStoragetoken" becomes the JSON key "token".
                    String key = entryKey.substring(STORAGE_PREFIX.length());
                    Log.d(TAG, "Element to return key= " + key + " value= " + value);
                    jsonObject.put(key, value);
                }
            }
        } catch (JSONException ex) {
            // A failed put ends the loop, so the returned object holds only the entries copied
            // before it.
            Log.e(TAG, "JSON Exception - Error while trying to add new key/value to JSONObject.", ex);
        }

        return jsonObject;
    }

    /**
     * Refresh current webview
     */
    public void refresh() {
        Log.i(TAG, "Refreshing WebView...");
        Log.d(TAG, "isOnline " + isOnline);
        post(new Runnable() {
            @Override
            public void run() {
                // While offline the posted task does nothing and the page stays as it is.
                if (isOnline) {
                    ((HcActivity) context).getCurrentWebView().loadUrl("javascript:window.open( '" + service.getUrl() + "' )");
                    // Clears the cache, including disk files, and blanks the view before reloading
                    // the service URL, so the reload fetches fresh content.
                    clearCache(true);
                    loadUrl("about:blank");
                    loadUrl(service.getUrl());
                }
            }
        });

    }

    public void updatePosition(double latitude, double longitude, double accuracy, double altitude) {
        // The coordinates go to the page function updatePosition as decimal strings, in the order
        // latitude, longitude, accuracy, altitude.
        executeJavaScript("updatePosition", String.valueOf(latitude), String.valueOf(longitude), String.valueOf(accuracy), String.valueOf(altitude));
    }

    /**
     * Redirect to another service
     */
    public void redirect(final String serviceIdentifier, final String action, final String param) {
        Log.d(TAG, "Redirect method : " + serviceIdentifier + " Action: " + action + " Param: " + param);
        lu.aldeza.model.MenuItem menuItem = ((HcActivity) context).retrieveMenuItemByServiceIdentifier(serviceIdentifier);
        // A missing menu item and a menu item without a service both lead to the error callback.
        Service service = menuItem == null ? null : menuItem.getService();
        String url = "";

        StringBuilder urlBuilder = new StringBuilder();

        // Action "url" uses param as the full URL, "path" appends it to the service URL, and
        // "function" turns it into a javascript: URL. An unknown action passes an empty URL, and a
        // missing or empty action opens the service with null.
        if (service != null && action != null && !action.isEmpty()) {
            if ("url".equalsIgnoreCase(action)) {
                urlBuilder.append(param);
            } else if ("path".equalsIgnoreCase(action)){
                urlBuilder.append(service.getUrl());
                // Adds the separator only when missing: a service URL ending in "/app" with param
                // "news" gives "/app/news", and one ending in "/app/" gives the same.
                if (!service.getUrl().endsWith("/")) {
                    urlBuilder.append("/");
                }
                urlBuilder.append(param);
            } else if ("function".equalsIgnoreCase(action)) {
                url = "javascript: " + param;
            }
            // The builder stays empty for "function", so the javascript: URL set above is not
            // overwritten.
            if (urlBuilder.length() > 0) {
                url = urlBuilder.toString();
            }

            ((HcActivity) context).displayApplication(serviceIdentifier, url);

        } else if (service != null) {
            ((HcActivity) context).displayApplication(serviceIdentifier, null);
        } else {
            // Sends status "500" and a message naming the identifier to the page's error callback.
            callErrorCallbackMethod("500", "No service with identifier equals to "+serviceIdentifier+" found");
        }
    }

    public void callSuccessCallbackMethod(String message) {
        // Success always reports status "200".
        executeJavaScript(successCallbackMethod, "200", message);
    }

    public void callErrorCallbackMethod(String code, String message) {
        executeJavaScript(errorCallbackMethod, code, message);
    }

    public void callSimpleJavascriptMethod(String javascriptMethod) {
        executeSimpleJavaScript(javascriptMethod);
    }

    public void nfcReaderCallback(String responseToSend) {
        executeJavaScript("nfcReaderCallback", responseToSend);
    }

    /**
     * Load authorized domains if configured
     */
    private void initializeAuthorizedDomains() {
        if (service != null) {
            if (service.getAuthorizedDomains() != null) {
                List<String> authorizedDomainArray = new ArrayList<>();
                // Splits on commas and trims each entry, so "a.lu, b.lu" gives two domains.
                // StringTokenizer skips empty tokens between adjacent commas.
                StringTokenizer st = new StringTokenizer(service.getAuthorizedDomains(), ",");
                while (st.hasMoreTokens()) {
                    authorizedDomainArray.add(st.nextToken().trim());
                }
                // Assigned only when the service configures domains, so getAuthorizedDomains
                // returns null otherwise.
                authorizedDomains = authorizedDomainArray;
            }
        }
    }

    public void pauseVideos() {
        Log.d(TAG, "pauseVideos()");
        loadUrl("javascript: window.cityapp.pauseVideos();");
    }

    public void setCanGoBack(String canGoBack) {
        this.canGoBack = canGoBack;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        // setNetworkAvailable updates the page's navigator.onLine, and the stored flag also gates
        // refresh.
        setNetworkAvailable(online);
        isOnline = online;
    }

    public boolean isLocalized() {
        return isLocalized;
    }

    public void setLocalized(boolean localized) {
        isLocalized = localized;
    }

    public Service getService() {
        return service;
    }

    public List<String> getAuthorizedDomains() {
        return authorizedDomains;
    }

    public void setUrlToRedirectAfterLoad(String urlToRedirectAfterLoad) {
        this.urlToRedirectAfterLoad = urlToRedirectAfterLoad;
    }

    public String getUrlToRedirectAfterLoad() {
        return urlToRedirectAfterLoad;
    }

    public void setSuccessCallbackMethod(String successCallbackMethod) {
        this.successCallbackMethod = successCallbackMethod;
    }

    public void setErrorCallbackMethod(String errorCallbackMethod) {
        this.errorCallbackMethod = errorCallbackMethod;
    }

    public HcWebChromeClient getVideoChromeClient() {
        return videoChromeClient;
    }

    public String getStoragePrefix() {
        return STORAGE_PREFIX;
    }
}
