/*
 * Holds a player's pending verification: the comment text to look for and the channel URL it must
 * come from.
 */
package de.ixravio.autoyoutuberrank;

import java.beans.ConstructorProperties;

public class YouTubeCommentInfo {
    public String commentText;
    public String channelUrl;

    @ConstructorProperties({"commentText", "channelUrl"})
    public YouTubeCommentInfo(String commentText, String channelUrl) {
        this.commentText = commentText;
        this.channelUrl = channelUrl;
    }
}
