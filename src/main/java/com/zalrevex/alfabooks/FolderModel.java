package com.zalrevex.alfabooks;

/**
 * A saved NAS folder: its path and the status column of the folders table.
 */
public class FolderModel {

    private final String path;
    private final int status;

    public FolderModel(String path, int status) {
        this.path = path;
        this.status = status;
    }

    public String getPath() {
        return path;
    }
}
