/*
 * One row of the side menu, built from either a Category or a Service. Both constructors copy the
 * identifier, the title and the navbar colours, passing each colour through
 * ColorUtils.toParsableColor so it can be given to Color.parseColor. Only the service form keeps
 * the Service and its icon url. Position, identifier, kind and colours are fixed at construction;
 * title and icon url can be replaced later.
 */
package lu.aldeza.model;

import lu.aldeza.common.utils.ColorUtils;

/**
 * One row of the side menu: either a category header or a service, with its adapter position.
 */
public class MenuItem {

    private final int position;
    private final Service service;
    private final String identifier;
    /**
     * True only for rows made by the Category constructor.
     */
    private final boolean category;
    private final String backgroundColor;
    private final String fontColor;
    private String title;
    private String iconUrl;

    public MenuItem(Category category, int position) {
        this.position = position;
        this.service = null;
        this.identifier = category.getIdentifier();
        this.category = true;
        this.title = category.getName();
        // An eight-digit colour has its trailing alpha moved to the front, so "00004CFF" becomes
        // "#FF00004C"; a null colour stays null.
        this.backgroundColor = ColorUtils.toParsableColor(category.getNavbarBackgroundColor());
        this.fontColor = ColorUtils.toParsableColor(category.getNavbarFontColor());
    }

    /**
     * The service must not be null, since its fields are read at once.
     */
    public MenuItem(Service service, int position) {
        this.position = position;
        this.service = service;
        this.identifier = service.getIdentifier();
        this.category = false;
        this.title = service.getName();
        this.iconUrl = service.getIconUrl();
        this.backgroundColor = ColorUtils.toParsableColor(service.getServiceNavbarBackgroundColor());
        this.fontColor = ColorUtils.toParsableColor(service.getServiceNavbarFontColor());
    }

    public int getPosition() {
        return position;
    }

    /**
     * The service of this row, null for a category.
     */
    public Service getService() {
        return service;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The service icon url, null for a category.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }
}
