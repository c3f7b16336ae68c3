package com.dalneno.telecom.exoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalneno.telecom.exoplayer.DownloadCacheHolder;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

/**
 * The player VideoPlayer hands out: a MediaPlayer in name (the play-state callbacks pass it), the
 * work done by an ExoPlayer that reads through the download cache.
 */
public class CustomExoPlayer extends MediaPlayer {

    private final SimpleExoPlayer exoPlayer;

    public CustomExoPlayer(Context context) {
        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(DownloadCacheHolder.getInstance().getCache())
                .setUpstreamDataSourceFactory(new DefaultDataSourceFactory(context))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        exoPlayer = new SimpleExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
    }

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    @Override
    public void release() {
        exoPlayer.release();
        super.release();
    }
}
