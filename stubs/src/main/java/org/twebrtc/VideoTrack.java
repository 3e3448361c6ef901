// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track. A remote track hands every frame that arrives over the link to each sink added
 * here, on the link's reader thread.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /**
     * Gives the frame to every sink; returns how many got it.
     */
    int deliver(VideoFrame frame) {
        if (disposed) {
            return 0;
        }
        int count = 0;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
            count++;
        }
        return count;
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
    }
}
