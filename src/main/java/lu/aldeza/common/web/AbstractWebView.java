package lu.aldeza.common.web;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * A web view that calls JavaScript functions in its own page.
 */
public abstract class AbstractWebView extends WebView {

    private static final String TAG = "AbstractWebView";

    public AbstractWebView(Context context) {
        super(context);
    }

    /**
     * Calls function('arg1','arg2',...) in the page, each argument quoted as a JavaScript string;
     * line breaks are the caller's to escape.
     */
    public void executeJavaScript(String function, String... args) {
        StringBuilder call = new StringBuilder().append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(',');
            }
            // Single quotes inside an argument are escaped, e.g. ("f", "it's") gives f('it\'s').
            call.append('\'').append(args[i].replace("'", "\\'")).append('\'');
        }
        call.append(')');
        executeSimpleJavaScript(call.toString());
    }

    /**
     * Runs the code as is in the page, on the UI thread.
     */
    public void executeSimpleJavaScript(final String code) {
        Log.d(TAG, "Execute javascript: " + code);
        // post moves loadUrl onto the UI thread, whichever thread calls this.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript: " + code);
            }
        });
    }

    /**
     * The page's own back (cityapp.js).
     */
    public void back() {
        executeSimpleJavaScript("window.cityapp.back();");
    }
}
