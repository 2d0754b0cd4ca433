/*
 * Kinds of stream; only ON_DEMAND makes LauncherThread honour a start offset.
 */
package com.sollavo.core.player.streamer;

public class StreamingConsts {
    public enum StreamType {
        LIVE,
        ON_DEMAND
    }
}
