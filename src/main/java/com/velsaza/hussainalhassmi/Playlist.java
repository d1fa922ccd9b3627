package com.velsaza.hussainalhassmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, title, author, image, description and category) and its tracks.
 */
public class Playlist implements Serializable
{
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }
}
