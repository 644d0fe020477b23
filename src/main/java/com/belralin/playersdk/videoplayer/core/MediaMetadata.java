/*
 * Carries one media item's URL, display text and playback flags, built once through the nested
 * Builder. build() also hands each new instance to PlayerManager.getInstance().setCore, so
 * building does more than return the object. The tag moves one way: from the builder into the
 * metadata at construction, then out to the first caller of takeTag.
 */
package com.belralin.playersdk.videoplayer.core;

import android.graphics.Bitmap;

import com.belralin.playersdk.videoplayer.config.PlayerManager;

public class MediaMetadata {
    private String url;
    private String title;
    private CharSequence description;
    private long duration;
    private Bitmap artwork;
    private String subtitle;
    private Object tag;
    private boolean enabled;
    private boolean looping;
    private boolean autoPlay;
    private int mediaType;

    public Bitmap getArtwork() {
        return artwork;
    }

    public String getTitle() {
        return title;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getDuration() {
        return duration;
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Returns the tag and clears it, so only the first call gets it and later calls return null.
     */
    public Object takeTag() {
        Object tag = this.tag;
        this.tag = null;
        return tag;
    }

    private MediaMetadata(Builder builder){
        url = builder.url;
        title = builder.title;
        description = builder.description;
        duration = builder.duration;
        artwork = builder.artwork;
        // Takes the tag out of the builder, so a second build() from the same builder gets a null
        // tag.
        tag = builder.takeTag();
        enabled = builder.enabled;
        subtitle = builder.subtitle;
        looping = builder.looping;
        mediaType = builder.mediaType;
        autoPlay = builder.autoPlay;
    }

    /**
     * Setters return the builder for chaining. Fields left unset keep Java defaults (null, 0,
     * false); for example, autoPlay stays false unless setAutoPlay(true) is called.
     */
    public static class Builder {
        private String url;
        private String title;
        private CharSequence description;
        private long duration;
        private Bitmap artwork;
        private String subtitle;
        private Object tag;
        private boolean enabled;
        private boolean looping;
        private int mediaType;
        private long startPosition;
        private boolean autoPlay;
        private int rating;
        private int flags;

        /**
         * The URL is the only value the constructor takes; it is not checked, so null is stored as
         * given.
         */
        public Builder(String url){
            this.url = url;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Object takeTag() {
            Object tag = this.tag;
            this.tag = null;
            return tag;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Each call constructs and registers a new instance, which takes the builder's tag only if
         * the builder still holds one.
         */
        public MediaMetadata build(){
            MediaMetadata mediaMetadata = new MediaMetadata(this);
            PlayerManager.getInstance().setCore(mediaMetadata);
            return mediaMetadata;
        }
    }

}
