package com.telberio.app;

/**
 * One live channel as the channel API lists it.
 */
public class Channel {
    public final String id;
    public final String name;
    /** Never null: "" when the API gives no category. */
    public final String category;
    public final String logoUrl;
    public final String streamUrl;
    public final boolean featured;

    public Channel(String id, String name, String category, String logoUrl, String streamUrl, boolean featured) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.featured = featured;
    }
}
