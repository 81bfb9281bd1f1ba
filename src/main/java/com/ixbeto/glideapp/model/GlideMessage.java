/*
 * A mutable record of one message, filled field by field, with type tests built on its type
 * string. The type defaults to "text" and the status to 1, so a message that has not been filled
 * in reads as a text.
 */
package com.ixbeto.glideapp.model;

import com.ixbeto.glideapp.GlideApplication;

/**
 * A message of a thread: text, audio, picture or video, or a "name" notice.
 */
public class GlideMessage {
    public long rowId;
    public String messageId;
    public String threadId;
    public String authorId;
    /**
     * Compared with equals against "text", "audio", "picture" and "video"; any other string, such
     * as "name", matches none of the media kinds.
     */
    public String type = "text";
    public String text;
    public String videoUrl;
    public String thumbnailUrl;
    public String photoUrl;
    public long recordedAt;
    public long createdAt;
    public long duration;
    public int hiddenType;
    public boolean deleted;
    public boolean read;
    public String analyticsId;
    public Integer status = 1;

    public enum PhotoUrlType {
        DEFAULT
    }

    public long getRowId() {
        return rowId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getType() {
        return type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns the single stored URL, whatever type is passed.
     */
    public String getPhotoUrl(PhotoUrlType type) {
        return photoUrl;
    }

    public long getRecordedAt() {
        return recordedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getDuration() {
        return duration;
    }

    public int getHiddenType() {
        return hiddenType;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public Integer getStatus() {
        return status;
    }

    public boolean isMyMessage() {
        // True only when the author id equals the current user's id; a null author id gives false.
        return GlideApplication.getMyGlideId().equals(authorId);
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isPicture() {
        return "picture".equals(type);
    }

    public boolean isVideo() {
        // An exact, case-sensitive match, so "Video" does not count as a video.
        return "video".equals(type);
    }

    /**
     * A picture or a video.
     */
    public boolean isFlix() {
        return isPicture() || isVideo();
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        // Shows only identity and type, so log lines never carry the message's text or URLs.
        return "GlideMessage{" + messageId + ", thread " + threadId + ", " + type + "}";
    }
}
