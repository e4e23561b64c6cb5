/*
 * A fragment that shows an HcWebView supplied from outside through init. It retains itself across
 * configuration changes, and each time its view is created it moves that same web view into a
 * newly inflated layout. init must run before the view is created, or the layout stays empty.
 */
package lu.aldeza.web;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lu.syvicol.R;

public class HcWebViewFragment extends Fragment {

    private static final String TAG = "HcWebViewFragment";
    private HcWebView webView;
    private LinearLayout linearLayout;


    public HcWebViewFragment() {
    }

    /**
     * The web view is attached only in the next onCreateView, not when this is called.
     */
    public void init(HcWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its webView field across activity recreation, so the
        // page is not reloaded.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "On create fragment view");

        // Inflate the layout for this fragment
        linearLayout = (LinearLayout)inflater.inflate(R.layout.hotcity_fragment, container, false);

        // Null means init was never called; the layout is then returned empty.
        if (webView != null) {
            try {
                // A retained fragment gets a new layout, e.g. when the screen turns: the web view leaves the old one
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                // The web view fills the layout in both directions.
                linearLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                // If adding fails, the error is logged and the layout is returned without the web
                // view.
                Log.e(TAG, "Error on add view ", e);
            }
        }

        return linearLayout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public HcWebView getWebView() {
        return webView;
    }
}
