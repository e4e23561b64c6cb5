package lu.aldeza.model;

/**
 * One row of the side menu: either a category header or a service, with its adapter position.
 */
public class MenuItem {

    private final int position;
    private final Service service;
    private final String identifier;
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
        this.backgroundColor = toParsableColor(category.getNavbarBackgroundColor());
        this.fontColor = toParsableColor(category.getNavbarFontColor());
    }

    public MenuItem(Service service, int position) {
        this.position = position;
        this.service = service;
        this.identifier = service.getIdentifier();
        this.category = false;
        this.title = service.getName();
        this.iconUrl = service.getIconUrl();
        this.backgroundColor = toParsableColor(service.getServiceNavbarBackgroundColor());
        this.fontColor = toParsableColor(service.getServiceNavbarFontColor());
    }

    /**
     * Moves the trailing alpha of an 8-digit value to the front and adds the leading "#" that
     * Color.parseColor needs. Null stays null.
     */
    private static String toParsableColor(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (hex.length() == 8) {
            hex = hex.substring(6) + hex.substring(0, 6);
        }
        return "#" + hex;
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
