package app.zaldera.sdk;

public class ConnectionSetting {
    public boolean active;
    public String address;
}
