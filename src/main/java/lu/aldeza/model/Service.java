/*
 * Carries the settings of one service within a category: identifier, name, URL, icon, colours,
 * optional header image, authorized domains and a last-modified time.
 * DeviceConfiguration.parseServices creates each instance and fills it through the setters, and
 * the class holds no logic beyond them.
 */
package lu.aldeza.model;

import java.io.Serializable;

public class Service implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class as long as its fields change
     * only in serialization-compatible ways.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifier
     */
    private String identifier;

    /**
     * Service name
     */
    private String name;

    /**
     * Service url
     */
    private String url;

    /**
     * Authorized domains
     */
    private String authorizedDomains;

    /**
     * Service iconUrl
     */
    private String iconUrl;

    /**
     * has offlineCapabilities
     */
    private boolean hasOfflineCapabilities;

    /**
     * Service background color
     */
    private String serviceNavbarBackgroundColor;

    /**
     * Service font color
     */
    private String serviceNavbarFontColor;

    /**
     * Service title image
     */
    private String headerTitleImage;

    /**
     * Service header background color
     */
    private String headerBackgroundColor;

    /**
     * Service position
     */
    private int position;

    /**
     * Last modification date
     */
    private long serviceLastModificationDate;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Holds the "authorizedDomains" JSON value as one unsplit string, or null when that key was
     * absent or null.
     */
    public String getAuthorizedDomains() {
        return authorizedDomains;
    }

    public void setAuthorizedDomains(String authorizedDomains) {
        this.authorizedDomains = authorizedDomains;
    }

    /**
     * parseServices fills this from the JSON "isActive" flag.
     */
    public boolean getHasOfflineCapabilities() {
        return hasOfflineCapabilities;
    }

    public void setHasOfflineCapabilities(boolean hasOfflineCapabilities) {
        this.hasOfflineCapabilities = hasOfflineCapabilities;
    }

    public String getServiceNavbarBackgroundColor() {
        return serviceNavbarBackgroundColor;
    }

    public void setServiceNavbarBackgroundColor(String serviceNavbarBackgroundColor) {
        this.serviceNavbarBackgroundColor = serviceNavbarBackgroundColor;
    }

    public String getServiceNavbarFontColor() {
        return serviceNavbarFontColor;
    }

    public void setServiceNavbarFontColor(String serviceNavbarFontColor) {
        this.serviceNavbarFontColor = serviceNavbarFontColor;
    }

    /**
     * Null unless the JSON carried a non-null "pictureHeaderUrl".
     */
    public String getHeaderTitleImage() {
        return headerTitleImage;
    }

    public void setHeaderTitleImage(String headerTitleImage) {
        this.headerTitleImage = headerTitleImage;
    }

    /**
     * After parseServices this holds "headerBackgroundColor", or the navbar background colour when
     * that key is missing.
     */
    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    /**
     * parseServices never sets this, so parsed services report 0 until setPosition is called.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Seconds since the epoch, or 0 when the "updatedAt" string failed to parse.
     */
    public long getServiceLastModificationDate() {
        return serviceLastModificationDate;
    }

    public void setServiceLastModificationDate(long serviceLastModificationDate) {
        this.serviceLastModificationDate = serviceLastModificationDate;
    }
}
