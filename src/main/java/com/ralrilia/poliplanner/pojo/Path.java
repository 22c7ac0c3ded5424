package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;

/**
 * A schedule file on the device and the description shown for it. Kept as JSON in pathFile.
 */
public class Path implements Serializable {
    private String description;
    private String path;

    public Path(String description, String path) {
        this.description = description;
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }
}
