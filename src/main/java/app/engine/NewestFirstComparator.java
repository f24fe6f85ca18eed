/*
 * Orders files by last-modified time, newest first; files with equal times compare as equal.
 */
package app.engine;

import java.io.File;
import java.util.Comparator;

/** 按 mtime 降序排列文件（用于 listLogFiles） */
public final class NewestFirstComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        return Long.compare(o2.lastModified(), o1.lastModified());
    }
}
