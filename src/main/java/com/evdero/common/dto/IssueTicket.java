package com.evdero.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class IssueTicket {
    private long number;
    private String title;
    private String body;
    private String state = "open";
    private List<Comment> comments = new ArrayList<>();
    // Highest comment id already seen; comments with a higher id count as unread replies.
    private long seenCommentId;

    @Data
    public static class Comment {
        private long id;
        private String author;
        private String createdAt;
        private String body;
    }

    @JsonIgnore
    public boolean isClosed() { return "closed".equals(state); }

    @JsonIgnore
    public long latestCommentId() {
        return comments.stream().mapToLong(Comment::getId).max().orElse(0);
    }

    @JsonIgnore
    public boolean hasUnreadReplies() {
        return latestCommentId() > seenCommentId;
    }
}
