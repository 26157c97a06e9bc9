/*
 * Looks up channels by id or by access number with linear scans over the list the caller supplies,
 * returning the first match. It also steps to the next or previous channel with wrap-around, and
 * returns null or -1 when nothing matches.
 */
package com.caltaren.app.utils;

import com.caltaren.app.api.json.ContentService;

import java.util.List;

public class Channels {
    public List<ContentService.Channel> channels;

    public Channels(List<ContentService.Channel> channels) {
        this.channels = channels;
    }

    public ContentService.Channel getChannelById(int channelId) {
        for (ContentService.Channel channel : channels) {
            if (channel.id == channelId) {
                return channel;
            }
        }

        return null;
    }

    public int getChannelIdByNumber(int number) {
        for (ContentService.Channel channel : channels) {
            if (channel.accessNum == number) {
                return channel.id;
            }
        }

        return -1;
    }

    public int getChannelNumberById(int channelId) {
        for (ContentService.Channel channel : channels) {
            if (channel.id == channelId)
                return channel.accessNum;
        }

        return -1;
    }

    public ContentService.Channel getNextChannel(int currentChannelId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).id == currentChannelId) {
                // Wraps to the start: with three channels, the id at index 2 gives index (2+1) % 3
                // = 0.
                return channels.get((i+1) % channels.size());
            }
        }

        return null;
    }

    public ContentService.Channel getPrevChannel(int currentChannelId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).id == currentChannelId) {
                // Wraps to the end: index 0 gives index size-1, so with three channels, index 2.
                return channels.get(i-1 < 0 ? channels.size()-1 : i-1);
            }
        }

        return null;
    }
}
