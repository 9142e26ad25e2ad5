// Stands in for ExoPlayer's RTMP extension (com.google.android.exoplayer2.ext.rtmp), which Maven
// does not serve. A plain stand-in, not an RTMP client: no served package speaks RTMP, and a client
// would outgrow its one caller. Opening an rtmp:// stream fails with an IOException, which the
// player reports as a load error; every other stream is unaffected.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

public final class RtmpDataSource extends BaseDataSource {
    public RtmpDataSource() {
        super(/* isNetwork= */ true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new IOException("RTMP streams can't be played in this build: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("not open");
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void close() {
    }
}
