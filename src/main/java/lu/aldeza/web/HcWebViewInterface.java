/*
 * Exposes native actions to a page's JavaScript through the @JavascriptInterface methods. Storage
 * calls write prefixed keys into one private SharedPreferences file, and local-notification calls
 * schedule through PushServiceImpl and keep each notification's title and message in that same
 * file. Actions that open another app go through start. It first stores the page's success and
 * error callback names on the HcWebView, so a later result or failure can be reported to the page
 * by name, and then launches the intent for a result. The context passed in must be an Activity
 * for start to work.
 */
package lu.aldeza.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.ContactIntent;
import lu.aldeza.common.intent.EmailIntent;
import lu.aldeza.common.intent.EventIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.common.intent.SmsIntent;
import lu.aldeza.common.intent.TelIntent;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.push.impl.PushServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Android" JavaScript bridge, called by cityapp.js.
 * Dates come as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
public class HcWebViewInterface {

    private static final String TAG = "HcWebViewInterface";
    /**
     * Parsed with the device's default locale and time zone. Each parse builds its own
     * SimpleDateFormat, which is lenient by default, so a month of 13 rolls into the next year
     * instead of failing.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Prefix of the preference key for a stored notification; the id is appended directly, so id
     * 17 is kept under "cityAppStorageLocalNotification17".
     */
    private static final String LOCAL_NOTIFICATION_KEY = "cityAppStorageLocalNotification";

    private final Context context;
    private final HcWebView webView;

    public HcWebViewInterface(Context context, HcWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void setStorage(String key, String value) {
        Log.d(TAG, "Set storage " + key);
        // The key gets the web view's storage prefix, so pages with different prefixes don't share
        // entries; with the tests' prefix, "draft" becomes "cityAppStoragedraft". apply() writes
        // asynchronously and returns at once.
        preferences().edit().putString(webView.getStoragePrefix() + key, value).apply();
    }

    @JavascriptInterface
    public void removeStorage(String key) {
        Log.d(TAG, "Remove storage " + key);
        // Removes only the prefixed key; removing a key that was never set changes nothing.
        preferences().edit().remove(webView.getStoragePrefix() + key).apply();
    }

    @JavascriptInterface
    public void setLocalized(boolean localized) {
        webView.setLocalized(localized);
    }

    @JavascriptInterface
    public void setCanGoBack(String canGoBack) {
        webView.setCanGoBack(canGoBack);
    }

    @JavascriptInterface
    public void redirect(final String identifier, final String action, final String param) {
        // Bridge methods run on a WebView thread rather than the main thread, so the redirect,
        // which changes views, is posted to the web view's queue and happens after this method
        // returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.redirect(identifier, action, param);
            }
        });
    }

    @JavascriptInterface
    public void qrcode(String success, String error) {
        // The action targets an external scanner app; when none is installed, start reports the
        // failure to the error callback.
        start(new Intent("com.google.zxing.client.android.SCAN"), QrCodeIntent.REQ_CODE.getCode(), success, error);
    }

    @JavascriptInterface
    public void takePicture(String success, String error) {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CameraIntent.REQ_CODE_PIC_TAKE.getCode(), success, error);
    }

    @JavascriptInterface
    public void selectPicture(String success, String error) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        start(intent, CameraIntent.REQ_CODE_PIC_SELECT.getCode(), success, error);
    }

    @JavascriptInterface
    public void sms(String number, String body, String success, String error) {
        // Uri.fromParts treats the number as the scheme-specific part, so a number with spaces
        // such as "+352 123" is encoded rather than breaking the URI; the text goes in the
        // "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.putExtra("sms_body", body);
        start(intent, SmsIntent.REQ_CODE.getCode(), success, error);
    }

    @JavascriptInterface
    public void email(String address, String subject, String body, String success, String error) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(intent, EmailIntent.REQ_CODE.getCode(), success, error);
    }

    @JavascriptInterface
    public void addContact(String name, String phone, String email, String success, String error) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        start(intent, ContactIntent.REQ_CODE.getCode(), success, error);
    }

    @JavascriptInterface
    public void addEvent(String title, String location, String begin, String end, String success, String error) {
        // Set before the dates are parsed, so a bad date can already be reported to this call's
        // error callback; the success callback then still holds the one from the previous action.
        webView.setErrorCallbackMethod(error);
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.TITLE, title);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            // Calendar extras take epoch milliseconds. The begin date is parsed first, so even
            // with both dates invalid the page gets a single 400 error.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(begin).getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(end).getTime());
            start(intent, EventIntent.REQ_CODE.getCode(), success, error);
        } catch (ParseException e) {
            webView.callErrorCallbackMethod("400", "Dates must be " + DATE_FORMAT);
        }
    }

    @JavascriptInterface
    public void call(String number, String success, String error) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        start(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), TelIntent.REQ_CODE.getCode(), success, error);
    }

    /**
     * Schedules a notification; returns its id, or "" when the date cannot be read.
     */
    @JavascriptInterface
    public String addLocalNotification(String date, String title, String message) {
        try {
            // parseDate runs before the push service is asked, so an unreadable date schedules
            // nothing and the method returns "".
            String id = new PushServiceImpl(context).addLocalNotification(parseDate(date));
            JSONObject notification = new JSONObject();
            notification.put("title", title);
            notification.put("message", message);
            // commit() writes synchronously, so the title and message are stored before the id
            // goes back to the page; the entry is JSON such as {"title":"Bins","message":"Put out
            // the paper bin"}.
            preferences().edit().putString(LOCAL_NOTIFICATION_KEY + id, notification.toString()).commit();
            Log.d(TAG, "Local notification " + id + " at " + date);
            return id;
        } catch (ParseException | JSONException e) {
            Log.e(TAG, "Local notification not added", e);
            return "";
        }
    }

    @JavascriptInterface
    public void removeLocalNotification(String id) {
        Log.d(TAG, "Remove local notification " + id);
        // Integer.valueOf throws NumberFormatException for an id that is not a decimal integer, in
        // which case the preference entry below is not removed.
        new PushServiceImpl(context).removeLocalNotification(Integer.valueOf(id));
        preferences().edit().remove(LOCAL_NOTIFICATION_KEY + id).apply();
    }

    /**
     * Each call replaces the previous callback pair, so only the latest action's callbacks are
     * answered. The cast requires an Activity context. ActivityNotFoundException, raised when no
     * app handles the intent, is answered at once with code "500".
     */
    private void start(Intent intent, int requestCode, String success, String error) {
        webView.setSuccessCallbackMethod(success);
        webView.setErrorCallbackMethod(error);
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No application for " + intent.getAction(), e);
            webView.callErrorCallbackMethod("500", "No application for " + intent.getAction());
        }
    }

    private Date parseDate(String date) throws ParseException {
        // A fresh formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between bridge calls.
        return new SimpleDateFormat(DATE_FORMAT).parse(date);
    }

    private SharedPreferences preferences() {
        // Storage and notification entries share this one file, named by the configuration;
        // MODE_PRIVATE makes it readable only by this app.
        return context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);
    }
}
