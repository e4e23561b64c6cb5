/*
 * Enum of environments, each holding a base URL for beacon tag configurations; all four constants
 * currently share the same base. Bus and town URLs append the identifier and a fixed beacon path
 * for known identifiers only, and the has methods report which identifiers are known. A null
 * identifier makes any of the switches throw NullPointerException.
 */
package lu.aldeza.configuration;

public enum EnvironmentBeaconTags
{
    DEBUG("https://api.service-host.example/tag/api/configurations/"),
    DEBUGPREPROD("https://api.service-host.example/tag/api/configurations/"),
    PREPROD("https://api.service-host.example/tag/api/configurations/"),
    RELEASE("https://api.service-host.example/tag/api/configurations/");


    private String url;

    EnvironmentBeaconTags(String url)
    {
        this.url = url;
    }

    public boolean hasBusUrl(String identifier)
    {
        boolean result = false;
        // Only "vdl" and "vde" have bus beacons.
        switch (identifier)
        {
            case "vdl":
            case "vde":
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    public String getBusUrl(String identifier)
    {
        // Unknown identifiers get the bare base URL back, so call hasBusUrl first to tell the
        // cases apart; "vdl" gives base + "vdl/beacons/" + its fixed segment.
        String url = this.url;
        switch (identifier)
        {
            case "vdl":
                url = this.url + identifier + "/beacons/KOkWK6";
                break;
            case "vde":
                url = this.url + identifier + "/beacons/Nbrvj";
                break;
        }

        return url;
    }

    public boolean hasTownUrl(String identifier)
    {
        boolean result = false;
        // Only "vde" has a town beacon, matching getTownUrl.
        switch (identifier)
        {
            case "vde":
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    public String getTownUrl(String identifier)
    {
        String url = this.url;
        switch (identifier)
        {
            case "vde":
                url = this.url + identifier + "/beacons/fOPQxqH";
                break;
            default:
                break;
        }

        return url;
    }
}
