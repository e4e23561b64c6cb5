/*
 * cityapp.js: the link between a service page and the app, injected by the app (HcWebViewClient).
 *
 * Functions marked (app) are called by the app; the others are for the page.
 * Native actions take the NAMES of two global functions: success('200', result) and error(code, message).
 * Dates are strings "yyyy-MM-dd HH:mm:ss" in the phone's time zone.
 * A page may set, on window.cityapp (create it if the script is not there yet: window.cityapp = window.cityapp || {}):
 *   onPosition(latitude, longitude, accuracy, altitude)  receives positions (page asks for geolocation)
 *   canGoBack (true/false)  the page handles the back button: true = onBack(), false = back closes the app
 *   onBack()  the page's own back (history.back() if absent)
 *   onNfc(text)  receives the text of a NFC tag
 */
(function () {
    var c = window.cityapp = window.cityapp || {};
    c.identifier = '[webviewIdentifier]';
    c.version = '[version]';
    c.uuid = '[uuid]';
    c.appScheme = '[appScheme]';
    c.storage = c.storage || {};

    // (app) statuses of the phone
    c.setNfcStatus = function (on) { c.nfcStatus = on; };
    c.setPushStatus = function (on) { c.pushStatus = on; };
    c.setGpsStatus = function (on) { c.gpsStatus = on; };
    c.setBluetoothStatus = function (on) { c.bluetoothStatus = on; };

    // (app) the stored entries of the page: ' ' + Base64 of a JSON object
    c.setStorage = function (base64) {
        c.storage = JSON.parse(decodeURIComponent(escape(atob(base64.trim()))));
    };

    // (app) positions only go to a page that asked for them
    c.registerAppForGeolocation = function () {
        Android.setLocalized(typeof c.onPosition === 'function');
    };

    // (app) tells the app whether the page handles back ('' = the WebView's history)
    c.initCanGoBack = function () {
        Android.setCanGoBack(typeof c.canGoBack === 'boolean' ? (c.canGoBack ? 'YES' : 'NO') : '');
    };

    // (app) the page's own back
    c.back = function () {
        if (typeof c.onBack === 'function') {
            c.onBack();
        } else {
            history.back();
        }
    };

    // (app)
    c.pauseVideos = function () {
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            videos[i].pause();
        }
    };

    // (app) global names called by the app
    window.updatePosition = function (latitude, longitude, accuracy, altitude) {
        if (typeof c.onPosition === 'function') {
            c.onPosition(parseFloat(latitude), parseFloat(longitude), parseFloat(accuracy), parseFloat(altitude));
        }
    };
    window.nfcReaderCallback = function (text) {
        if (typeof c.onNfc === 'function') {
            c.onNfc(text);
        }
    };

    // Storage kept by the app (objects are stored as JSON)
    c.getItem = function (key) { return c.storage[key]; };
    c.setItem = function (key, value) {
        value = typeof value === 'string' ? value : JSON.stringify(value);
        c.storage[key] = value;
        Android.setStorage(key, value);
    };
    c.removeItem = function (key) {
        delete c.storage[key];
        Android.removeStorage(key);
    };

    // Positions: handler(latitude, longitude, accuracy, altitude), or null to stop
    c.watchPosition = function (handler) {
        c.onPosition = handler;
        Android.setLocalized(typeof handler === 'function');
    };

    // true: back calls onBack(); false: back closes the app
    c.setCanGoBack = function (canGoBack) {
        c.canGoBack = !!canGoBack;
        Android.setCanGoBack(canGoBack ? 'YES' : 'NO');
    };

    // Opens another service; action 'url' | 'path' | 'function' with its param, or none
    c.redirect = function (identifier, action, param) { Android.redirect(identifier, action || '', param || ''); };

    // Native actions
    c.qrcode = function (success, error) { Android.qrcode(success, error); };
    c.takePicture = function (success, error) { Android.takePicture(success, error); };
    c.selectPicture = function (success, error) { Android.selectPicture(success, error); };
    c.sms = function (number, body, success, error) { Android.sms(number, body, success, error); };
    c.email = function (address, subject, body, success, error) { Android.email(address, subject, body, success, error); };
    c.addContact = function (name, phone, email, success, error) { Android.addContact(name, phone, email, success, error); };
    c.addEvent = function (title, location, begin, end, success, error) { Android.addEvent(title, location, begin, end, success, error); };
    c.call = function (number, success, error) { Android.call(number, success, error); };

    // Local notifications: returns the id ('' if the date cannot be read)
    c.addLocalNotification = function (date, title, message) { return Android.addLocalNotification(date, title, message); };
    c.removeLocalNotification = function (id) { Android.removeLocalNotification(String(id)); };
})();
