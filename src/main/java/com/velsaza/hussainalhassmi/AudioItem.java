/*
 * Being a Serializable value with public fields lets tracks travel inside a playlist sent as an
 * intent extra.
 */
package com.velsaza.hussainalhassmi;

import java.io.Serializable;

/**
 * One track of a playlist: its title, the file (a raw resource name, a path or a URL) that holds
 * it, its description and its track type.
 */
public class AudioItem implements Serializable
{
    public String title;
    public String fileName;
    public String description;
    /**
     * AudioService.sourceOf treats raw, stream and m3u specially; with any other value, fileName
     * is used as it is.
     */
    public String trackType;

    public AudioItem(String title, String fileName, String description, String trackType)
    {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
    }
}
