/*
 * Places the page's full-screen video in the activity's decor view above everything else, and
 * hides the web view until the video ends. onShowCustomView stores the view and its callback.
 * Playback completion and onHideCustomView both end the video through endVideo, which removes the
 * view, reports it hidden and shows the page again. isVideoRunning tells whether a video view is
 * currently shown.
 */
package lu.aldeza.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Shows the page's full-screen video over the whole window, and hides the web view meanwhile.
 */
public class HcWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "HcWebChromeClient";

    private final Activity activity;
    private final HcWebView webView;

    private View customView;
    private CustomViewCallback customViewCallback;

    public HcWebChromeClient(Context context, HcWebView webView) {
        // The context must be an Activity, since the video goes into its window's decor view.
        this.activity = (Activity) context;
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "Show full screen video");
        // Only one video is shown at a time; a second request is refused by reporting it hidden at
        // once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        decorView().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.INVISIBLE);

        // The video view takes the focus, so that HcActivity.onBackPressed stops it
        View video = view;
        // When the shown view is a FrameLayout with a focused child, that child is treated as the
        // video, so it gets the completion listener and the focus.
        if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() != null) {
            video = ((FrameLayout) view).getFocusedChild();
        }
        if (video instanceof VideoView) {
            ((VideoView) video).setOnCompletionListener(this);
        }
        video.setFocusableInTouchMode(true);
        video.requestFocus();
    }

    @Override
    public void onHideCustomView() {
        endVideo();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        endVideo();
    }

    public boolean isVideoRunning() {
        return customView != null;
    }

    private void endVideo() {
        // Repeated calls, for example completion followed by onHideCustomView, do nothing after
        // the first.
        if (customView == null) {
            return;
        }
        Log.d(TAG, "End full screen video");
        decorView().removeView(customView);
        // The fields are cleared before the callback runs, so any hide call made from inside the
        // callback finds no video and returns.
        customView = null;
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        callback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    private ViewGroup decorView() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }
}
