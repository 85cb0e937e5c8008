// Stand-in for the speech toolkit's file manager, written for this project from its callers: it
// reads, writes, finds and deletes files in one folder, the last constructor argument.
package com.ixnotec.dragon.toolkit.file;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileManager {
    private final File folder;

    /**
     * The extension and the two asset paths name where a packaged app keeps its engine data; this
     * stand-in reads and writes the folder alone.
     */
    public FileManager(Context context, String extension, String assetPath, String assetSubPath, String folder) {
        this.folder = new File(folder);
    }

    /** True when the folder exists. */
    public boolean exists() {
        return folder.isDirectory();
    }

    public FileInputStream openFileForReading(String fileName) throws FileNotFoundException {
        return new FileInputStream(new File(folder, fileName));
    }

    public FileOutputStream openFileForWriting(String fileName) throws FileNotFoundException {
        return new FileOutputStream(new File(folder, fileName));
    }

    /** Names of the files in the folder that match the pattern, sorted; empty when there are none. */
    public String[] findFiles(Pattern pattern) {
        List<String> found = new ArrayList<String>();
        String[] names = folder.list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                if (pattern.matcher(name).matches()) {
                    found.add(name);
                }
            }
        }
        return found.toArray(new String[0]);
    }

    public boolean delete(String fileName) {
        return new File(folder, fileName).delete();
    }
}
