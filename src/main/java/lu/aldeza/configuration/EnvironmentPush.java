/*
 * Maps each build environment to a push registration endpoint template that holds a
 * {mobileApplication} placeholder, which this enum leaves unfilled; DEBUG, DEBUGPREPROD and
 * PREPROD share one endpoint.
 */
package lu.aldeza.configuration;

public enum EnvironmentPush {
    DEBUG("https://api.dev.town-services.example/push/api/configurations/{mobileApplication}/registrations"),
    DEBUGPREPROD("https://api.dev.town-services.example/push/api/configurations/{mobileApplication}/registrations"),
    PREPROD("https://api.dev.town-services.example/push/api/configurations/{mobileApplication}/registrations"),
    RELEASE("https://api.town-services.example/push/api/configurations/{mobileApplication}/registrations");

    private String url;

    EnvironmentPush(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
