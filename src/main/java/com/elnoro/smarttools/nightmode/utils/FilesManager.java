package com.elnoro.smarttools.nightmode.utils;

import android.os.Environment;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The night-mode camera's video files. The segments of a recording wait in a hidden folder beside
 * the album, on the same volume, so that one segment can be renamed into the album; the finished
 * video goes into the album, Pictures/<folder_name>.
 */
public class FilesManager {

    private static File album() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
    }

    private static File tempFolder() {
        return new File(album().getParentFile(), "." + album().getName() + "_segments");
    }

    /**
     * A new empty segment, named by the time so that the names sort in recording order; null when
     * it cannot be made.
     */
    public static File createExternalTempVideoFile() {
        File folder = tempFolder();
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".mp4");
        try {
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> getExternalTempFilesStringList() {
        List<String> paths = new ArrayList<>();
        File[] files = tempFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Named like the photos (yyyyMMdd_HHmmss), so that the album's newest-first order holds for
     * both.
     */
    public static File createExternalVideoFile() {
        File album = album();
        album.mkdirs();
        return new File(album, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
    }

    public static String createExternalVideoFileAndGetPath() {
        return createExternalVideoFile().getAbsolutePath();
    }

    public static void removeExternalTempFiles() {
        for (String path : getExternalTempFilesStringList()) {
            new File(path).delete();
        }
    }
}
