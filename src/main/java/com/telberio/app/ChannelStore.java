package com.telberio.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the channel list that MainActivity shows over to PlayerActivity.
 */
public final class ChannelStore {
    private static List<Channel> channels = new ArrayList<>();

    private ChannelStore() {}

    /**
     * Keeps a copy, because the caller's list changes under later filters.
     */
    public static void setChannels(List<Channel> list) {
        channels = new ArrayList<>(list);
    }

    public static List<Channel> getChannels() {
        return channels;
    }
}
