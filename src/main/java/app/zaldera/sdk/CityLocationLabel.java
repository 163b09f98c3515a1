/*
 * Location label whose text is built exactly as LocationLabel builds it from the same arguments.
 */
package app.zaldera.sdk;

public class CityLocationLabel extends LocationLabel
{
    public CityLocationLabel(String country, String city, int serverNumber, boolean isSecure)
    {
        super(country, city, serverNumber, isSecure);
    }
}
