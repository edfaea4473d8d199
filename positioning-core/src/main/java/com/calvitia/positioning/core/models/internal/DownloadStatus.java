package com.calvitia.positioning.core.models.internal;

/** Download state of a property's or building's map data: 3 is downloaded, 0 is not. */
public class DownloadStatus {

    private final int status;

    public DownloadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
