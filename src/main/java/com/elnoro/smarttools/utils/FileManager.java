/*
 * Keeps an in-memory list of media file paths for one folder under the public Pictures directory,
 * shared through a lazily created instance. initPhotosPaths fills the list newest name first, and
 * addPhoto and addVideo insert new captures at the front. The getters read by index, so position 0
 * holds the most recent entry.
 */
package com.elnoro.smarttools.utils;

import android.os.Environment;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileManager {
    private ArrayList<String> arrFiles = new ArrayList<>();

    private static FileManager instance;
    public boolean fileDeleted = false;
    public String folderName = "";

    public FileManager() {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Drops every character outside ASCII letters and digits, so "a/b-1.jpg" becomes "ab1jpg";
     * null gives an empty string.
     */
    public static String createFileNameFromUrl(String path) {
        if (path == null) {
            return "";
        } else {
            return path.replaceAll("[^a-zA-Z0-9]", "");
        }
    }

    /**
     * A null file triggers a full rescan of the current folder instead of an insert.
     */
    public void addPhoto(File photoFile) {
        if (photoFile == null) {
            initPhotosPaths(this.folderName);
        } else {
            this.arrFiles.add(0, photoFile.toString());
        }

    }

    public void addVideo(File videoFile) {
        if (videoFile == null) {
            initPhotosPaths(this.folderName);
        } else {
            this.arrFiles.add(0, videoFile.getAbsolutePath());
        }

    }

    /**
     * Only removes the list entry and sets fileDeleted; the file on disk is not touched. The
     * position must be in range, or remove throws.
     */
    public void deleteFile(int position) {
        this.fileDeleted = true;
        this.arrFiles.remove(position);
    }

    public int getFilesCount() {
        return this.arrFiles.size();
    }

    public String getFilesPath() {
        return NVApplication.getContext().getApplicationContext().getFilesDir().toString();
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }

    public String getLastPhotoUri() {
        return getNewPhotoUri();
    }

    public String getPath(int position) {
        if (this.arrFiles.isEmpty()) {
            return null;
        } else {
            // A position at or past the end returns null instead of throwing.
            return this.arrFiles.size() <= position ? null : this.arrFiles.get(position);
        }
    }

    public String getUriForPosition(int position) {
        // Unlike getPath, this checks only for an empty list, so a position past the end throws.
        return this.arrFiles.isEmpty() ? null : "file:///" + this.arrFiles.get(position);
    }

    /**
     * The album of the cameras that name no folder of their own: R.string.folder_name.
     */
    public void initPhotosPaths() {
        initPhotosPaths(NVApplication.getContext().getString(R.string.folder_name));
    }

    public void initPhotosPaths(String folderName) {
        this.folderName = folderName;
        this.arrFiles.clear();
        // A missing folder is created and the list stays empty. listFiles returns null on an I/O
        // error, which also leaves the list empty.
        File mDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if (!mDirectory.exists()) {
            mDirectory.mkdirs();
        } else {
            File[] listFiles = mDirectory.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    this.arrFiles.add(file.getAbsolutePath());
                }
            }

            // Sorts full paths in reverse string order, so within one folder "IMG_2.jpg" comes
            // before "IMG_1.jpg".
            Collections.sort(this.arrFiles, Collections.reverseOrder());
        }
    }
}
