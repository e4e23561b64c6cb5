/*
 * Holds the app-wide configuration read from a JSON document: navigation bar and menu colours, an
 * update message, and a list of categories, each with its services. One process-wide instance is
 * reached through getSharedInstance, and readResolve stops deserialization from producing a second
 * one. parse takes the first entry of the "versions" array via getVersion, copies its top-level
 * fields, and builds Category and Service objects through parseCategories and parseServices. Every
 * "updatedAt" string goes through transformDateToTimestamp to become seconds since the epoch, and
 * repeated parse calls overwrite the fields of the same instance.
 */
package lu.aldeza.model;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfiguration implements Serializable {

    /**
     * Log tag used when a date string fails to parse.
     */
    private static final String TAG = "DeviceConfiguration";

    /**
     * SharedInstance
     */
    private static DeviceConfiguration sharedInstance;

    /**
     * Navigation bar LOGO
     */
    private String navigationBarLogo;

    /**
     * Navigation bar background color
     */
    private String navigationBarBackgroundColor;

    /**
     * Navigation bar font color
     */
    private String navigationBarFontColor;


    /**
     * Update message
     */
    private String updateMessage;


    /**
     * Last modification date of the update message
     */
    private long updateMessageLastModificationDate;


    /**
     * List of categories + services
     */
    private List<Category> categories;

    /**
     * Last modification date (timestamp)
     */
    private long lastModificationDate;


    /**
     * The only optional version field: parse sets it just when the key is present.
     */
    private String menuBackgroundColor;


    /**
     * DeviceConfiguration Constructor
     */
    private DeviceConfiguration() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; static
     * fields are not written by Java serialization, so readResolve is what reconnects a
     * deserialized copy with this field.
     */
    public static DeviceConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DeviceConfiguration();
        }
        return sharedInstance;
    }

    /**
     * On deserialization this returns the existing shared instance instead of the copy just read.
     * If getSharedInstance has not yet run in this process, the copy read becomes the shared
     * instance.
     */
    private Object readResolve() {
        if (sharedInstance == null) {
            sharedInstance = this;
        }
        return sharedInstance;
    }


    /**
     * Parse JSON into a DeviceConfiguration
     *
     * @param json JSON String
     * @throws JSONException Invalid JSONException
     */
    public void parse(String json) throws JSONException {

        // Throws JSONException if the string is not a JSON object.
        JSONObject jsonObject = new JSONObject(json);

        // If "versions" is absent or empty this is an empty object, and the first getString below
        // then throws JSONException, so a document without a version fails instead of clearing the
        // fields.
        JSONObject version = getVersion(jsonObject);

        // Fields are assigned one by one, so a required key missing partway down throws after the
        // earlier fields have already taken their new values.
        this.navigationBarLogo = version.getString("iconUrl");
        this.navigationBarBackgroundColor = version.getString("navbarBackgroundColor");
        this.navigationBarFontColor = version.getString("navbarFontColor");
        this.updateMessage = version.getString("updateMessage");
        // When the key is absent the field keeps its value from an earlier parse, or stays null if
        // none set it.
        if (version.has("menuBackgroundColor"))
            this.menuBackgroundColor = version.getString("menuBackgroundColor");
        // Unlike "updatedAt", this value is read as a number directly, not parsed from a date
        // string.
        this.updateMessageLastModificationDate = version.getLong("updateMessageUpdatedAt");
        this.lastModificationDate = transformDateToTimestamp(version.getString("updatedAt"));
        // The category list is replaced, not merged, on each parse.
        this.categories = this.parseCategories(version.getJSONArray("categories"));
    }

    /**
     * Parse the categories into a List of Category
     *
     * @param jsonCategories JSONArray
     * @return List of categories
     * @throws JSONException Error on parse
     */
    public List<Category> parseCategories(JSONArray jsonCategories) throws JSONException {

        // Category
        List<Category> categoryList = new ArrayList<>();

        // A null or empty array yields an empty list, never null.
        if (jsonCategories != null && jsonCategories.length() > 0) {

            for (int i = 0; i < jsonCategories.length(); i++) {

                // Category
                JSONObject jsonObject = jsonCategories.getJSONObject(i);
                Category category = new Category();
                category.setIdentifier(jsonObject.getString("identifier"));
                category.setNavbarBackgroundColor(jsonObject.getString("navbarBackgroundColor"));
                category.setNavbarFontColor(jsonObject.getString("navbarFontColor"));
                category.setName(jsonObject.getString("name"));
                category.setPosition(jsonObject.getInt("position"));
                category.setCategoryLastModificationDate(transformDateToTimestamp(jsonObject.getString("updatedAt")));

                // This is a substring match, so any identifier containing "default", such as
                // "main-default", marks the category as default.
                if (category.getIdentifier().contains("default")) {
                    category.setDefaultCategory(true);
                } else {
                    category.setDefaultCategory(false);
                }

                // Services
                JSONArray jsonServices = jsonObject.getJSONArray("services");
                // The "services" key must exist, since getJSONArray throws otherwise; an empty
                // array leaves the category's services unset here.
                if (jsonServices != null && jsonServices.length() > 0) {
                    category.setServices(parseServices(jsonServices));
                }
                categoryList.add(category);
            }
        }

        return categoryList;
    }


    /**
     * Parses a timestamp with a numeric zone offset and returns whole seconds since the epoch;
     * integer division truncates, so 1,500 ms becomes 1. Any failure is logged and yields 0, so 0
     * stands both for an unparseable date and for the epoch itself. A new formatter is made on
     * each call, so no SimpleDateFormat instance is shared between calls.
     */
    private Long transformDateToTimestamp(String date) {
        Long timestamp = 0L;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date result = formatter.parse(date);
            long differenceMs = result.getTime();
            timestamp = differenceMs / 1000;
        } catch (Exception e) {
            Log.e(TAG, "Error parse date", e);
        }

        return timestamp;
    }


    /**
     * Parse the services into a List of Service
     *
     * @param jsonServices JSONArray
     * @return List of services
     * @throws JSONException Error on parse
     */
    public List<Service> parseServices(JSONArray jsonServices) throws JSONException {

        // Service
        List<Service> serviceList = new ArrayList<>();

        // Expects a non-null array; parseCategories only passes a non-empty one.
        for (int i = 0; i < jsonServices.length(); i++) {
            JSONObject jsonObject = jsonServices.getJSONObject(i);
            Service service = new Service();
            service.setIdentifier(jsonObject.getString("identifier"));
            service.setName(jsonObject.getString("name"));
            service.setUrl(jsonObject.getString("url"));
            // The JSON "isActive" flag is what fills hasOfflineCapabilities.
            service.setHasOfflineCapabilities(jsonObject.getBoolean("isActive"));
            service.setIconUrl(jsonObject.getString("iconUrl"));
            service.setServiceNavbarBackgroundColor(jsonObject.getString("navbarBackgroundColor"));
            service.setServiceNavbarFontColor(jsonObject.getString("navbarFontColor"));

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the header image unset.
            if (!jsonObject.isNull("pictureHeaderUrl")) {
                service.setHeaderTitleImage(jsonObject.getString("pictureHeaderUrl"));
            }

            // Falls back to the service's own navbar background colour when no header colour is
            // given.
            if (jsonObject.has("headerBackgroundColor")) {
                service.setHeaderBackgroundColor(jsonObject.getString("headerBackgroundColor"));
            } else {
                service.setHeaderBackgroundColor(jsonObject.getString("navbarBackgroundColor"));
            }

            // Kept as the raw string; an absent or null value leaves it unset.
            if (!jsonObject.isNull("authorizedDomains")) {
                service.setAuthorizedDomains(jsonObject.getString("authorizedDomains"));
            }

            // Position is not read from the JSON, so parsed services keep the default position 0.
            service.setServiceLastModificationDate(transformDateToTimestamp(jsonObject.getString("updatedAt")));

            serviceList.add(service);
        }

        return serviceList;
    }


    /**
     * Return the first entry of the "versions" array, or an empty object if there is none
     *
     * @param jsonObject JSONObject
     * @return JSONObject version
     * @throws JSONException Error on parse
     */
    private JSONObject getVersion(JSONObject jsonObject) throws JSONException {
        // Starts as an empty object so that a missing or empty "versions" array still returns a
        // non-null result.
        JSONObject jsonVersion = new JSONObject();
        if (jsonObject.has("versions")) {
            JSONArray jsonArray = jsonObject.getJSONArray("versions");
            if (jsonArray.length() > 0) {
                // Only the first version is used and later entries are ignored; the cast throws
                // ClassCastException if that entry is not a JSON object.
                jsonVersion = (JSONObject) jsonArray.get(0);
            }
        }
        return jsonVersion;
    }


    /******************** GETTERS AND SETTERS ***************************/

    public String getNavigationBarLogo() {
        return navigationBarLogo;
    }

    public void setNavigationBarLogo(String navigationBarLogo) {
        this.navigationBarLogo = navigationBarLogo;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public void setNavigationBarBackgroundColor(String navigationBarBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
    }

    public String getNavigationBarFontColor() {
        return navigationBarFontColor;
    }

    public void setNavigationBarFontColor(String navigationBarFontColor) {
        this.navigationBarFontColor = navigationBarFontColor;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public long getUpdateMessageLastModificationDate() {
        return updateMessageLastModificationDate;
    }

    public void setUpdateMessageLastModificationDate(long updateMessageLastModificationDate) {
        this.updateMessageLastModificationDate = updateMessageLastModificationDate;
    }

    /**
     * Returns the stored list itself, which each parse replaces with a new one.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Seconds since the epoch from "updatedAt", or 0 if that string failed to parse; there is no
     * setter, so only parse changes it.
     */
    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public String getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    public void setMenuBackgroundColor(String menuBackgroundColor) {
        this.menuBackgroundColor = menuBackgroundColor;
    }
}
