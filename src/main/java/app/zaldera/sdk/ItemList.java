/*
 * Holds a list of strings in one public field, null until assigned.
 */
package app.zaldera.sdk;

import java.util.List;

public class ItemList {
    public List<String> items;
}
