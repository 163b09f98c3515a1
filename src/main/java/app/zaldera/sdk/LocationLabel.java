/*
 * Builds a display label of the form "country - city" from codes. It prefers localized string
 * resources named country_<code> and city_<name> from the running VpnSdk's package and falls back
 * to the raw text when a resource is missing.
 */
package app.zaldera.sdk;

import java.util.Locale;

public class LocationLabel
{
    public String label;

    public LocationLabel(String country, String city, int serverNumber, boolean isSecure)
    {
        VpnSdk sdk = VpnSdk.getInstance();
        int countryResId;
        String countryDisplay;
        // Country falls back to upper case in the default locale when there is no SDK instance or
        // no matching resource, so "de" becomes "DE".
        if (sdk != null && (countryResId = sdk.getContext().getResources().getIdentifier("string/country_" + country, "string", sdk.getContext().getPackageName())) != 0)
        {
            countryDisplay = sdk.getContext().getString(countryResId);
        }
        else
        {
            countryDisplay = country.toUpperCase(Locale.getDefault());
        }

        String cityDisplay = null;

        // These two cities get no city part, so the label is the country alone.
        if ("singapore".equals(city) || "kowloon".equals(city))
        {
            // no city part is shown for these
        }
        else {
            sdk = VpnSdk.getInstance();
            if (sdk != null) {
                int cityResId = sdk.getContext().getResources().getIdentifier("string/city_" + city, "string", sdk.getContext().getPackageName());
                if (cityResId != 0)
                {
                    cityDisplay = sdk.getContext().getString(cityResId);
                }
                else
                {
                    cityDisplay = city;
                }
            }
            else
            {
                cityDisplay = city;
            }
        }

        // Country "xx" and city "paris" with no matching resources give "XX - paris".
        if (cityDisplay != null) {
            label = countryDisplay + " - " + cityDisplay;
        }
        else
        {
            label = countryDisplay;
        }
    }

    @Override
    public String toString()
    {
        return label;
    }
}
