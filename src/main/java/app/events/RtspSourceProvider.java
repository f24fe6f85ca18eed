/*
 * Supplies Media3 with an RTSP media item built from the provider's uri, together with an
 * RtspMediaSource factory to play it.
 */
package app.events;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class RtspSourceProvider extends BaseMediaSourceProvider {
    /**
     * @param url RTSP stream URL
     */
    public RtspSourceProvider(String url) {
        super(url);
    }

    @Override
    public MediaItem createMediaItem() {
        return new MediaItem.Builder().setUri(uri).build();
    }

    @Override
    public MediaSource.Factory createMediaSourceFactory(Context context) {
        // Each call returns a new factory with default settings.
        return new RtspMediaSource.Factory();
    }
}
