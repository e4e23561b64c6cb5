package lu.aldeza.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain data holder for one category of the menu, filled by DeviceConfiguration.parseCategories.
 */
public class Category implements Serializable {

    /**
     * Kept fixed so stored instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifier
     */
    private String identifier;

    /**
     * Category name
     */
    private String name;

    /**
     * Category background color
     */
    private String navbarBackgroundColor;

    /**
     * Category font color
     */
    private String navbarFontColor;

    /**
     * Category position
     */
    private int position;

    /**
     * Last modification date, in seconds since the epoch
     */
    private long categoryLastModificationDate;

    /**
     * True for the administrative default category
     */
    private boolean defaultCategory;

    /**
     * Services of the category, empty until set
     */
    private List<Service> services = new ArrayList<>();


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Colors are kept as received. MenuItem turns them into a form parseColor reads through
     * ColorUtils.toParsableColor.
     */
    public String getNavbarBackgroundColor() {
        return navbarBackgroundColor;
    }

    public void setNavbarBackgroundColor(String navbarBackgroundColor) {
        this.navbarBackgroundColor = navbarBackgroundColor;
    }

    public String getNavbarFontColor() {
        return navbarFontColor;
    }

    public void setNavbarFontColor(String navbarFontColor) {
        this.navbarFontColor = navbarFontColor;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCategoryLastModificationDate(long categoryLastModificationDate) {
        this.categoryLastModificationDate = categoryLastModificationDate;
    }

    public void setDefaultCategory(boolean defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * The list is stored as given, not copied. Passing null makes getServices return null.
     */
    public void setServices(List<Service> services) {
        this.services = services;
    }
}
