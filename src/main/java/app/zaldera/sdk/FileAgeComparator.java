/*
 * Orders File objects by lastModified time, older first. Both arguments must be File instances or
 * the casts throw ClassCastException.
 */
package app.zaldera.sdk;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        File f1 = ((File) o1);
        File f2 = ((File) o2);
        if (f1.lastModified() > f2.lastModified()) return 1;
        if (f1.lastModified() < f2.lastModified()) return -1;
        return 0;
    }
}
