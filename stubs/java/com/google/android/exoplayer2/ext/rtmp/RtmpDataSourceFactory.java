// Stands in for ExoPlayer's RTMP extension (com.google.android.exoplayer2.ext.rtmp), which Maven
// does not serve: a DataSource.Factory for the plain stand-in RtmpDataSource.
package com.google.android.exoplayer2.ext.rtmp;

import com.google.android.exoplayer2.upstream.DataSource;

public final class RtmpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new RtmpDataSource();
    }
}
