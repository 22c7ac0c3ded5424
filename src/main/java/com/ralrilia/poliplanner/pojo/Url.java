package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;

/**
 * A schedule file offered on the faculty's page: the text of its item and its address.
 */
public class Url implements Serializable {
    private String description;
    private String url;

    public Url(String description, String url) {
        this.description = description;
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
