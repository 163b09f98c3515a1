/*
 * Copies a list of NetworkInfo entries into the activity's connections map, keyed by name, when
 * run. A later entry with the same name replaces an earlier one, an empty list changes nothing,
 * and the list must hold only NetworkInfo objects.
 */
package app.billing;

import app.zaldera.sdk.NetworkInfo;

import com.zentevik.edgewise.MainActivity;

import java.util.List;

public class ItemCacheLoader implements Runnable {
    public final ActivityRef owner;
    public final List items;

    public ItemCacheLoader(ActivityRef owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void run() {
        for (NetworkInfo connection : (List<NetworkInfo>) items) {
            MainActivity.getConnectionsByName(owner.activity).put(connection.name, connection);
        }
    }
}
