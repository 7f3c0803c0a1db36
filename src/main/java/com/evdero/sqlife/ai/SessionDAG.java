/*
 * Keeps a chat's messages as a tree of events in which each event points to its parent, with an
 * active pointer marking the current branch head. append adds a child of the active event, undo
 * moves the pointer to the parent, and checkout moves it to any known event. activeMessages walks
 * the parent links from the pointer back to a root and returns the conversation oldest first. All
 * methods lock the instance; events leave the map only all at once, through clear or the restore
 * methods.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SessionDAG implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept, so events() and branchHeads() list events in the order they were
     * added or restored.
     */
    private final Map<String, Event> events = new LinkedHashMap<>();
    private String activeId;

    public synchronized String append(Message message) {
        Objects.requireNonNull(message, "message");
        String id = UUID.randomUUID().toString();
        // The new event's parent is the current active id, so appending after undo starts a new
        // branch and keeps the old one.
        events.put(id, new Event(id, activeId, message, Instant.now()));
        activeId = id;
        return id;
    }

    public synchronized String undo() {
        if (activeId != null) {
            // Undo on a root event sets the pointer to null, which means an empty conversation;
            // further undos stay at null.
            activeId = events.get(activeId).parentId();
        }
        return activeId;
    }

    public synchronized void clear() {
        events.clear();
        activeId = null;
    }

    public synchronized void checkout(String eventId) {
        // Null is accepted and selects the empty conversation.
        if (eventId != null && !events.containsKey(eventId)) {
            throw new IllegalArgumentException("Unknown session event: " + eventId);
        }
        activeId = eventId;
    }

    public synchronized List<Message> activeMessages() {
        List<Message> result = new java.util.ArrayList<>();
        String id = activeId;
        while (id != null) {
            Event event = events.get(id);
            if (event == null) {
                throw new IllegalStateException("Session event graph is corrupted");
            }
            result.add(event.message());
            id = event.parentId();
        }
        Collections.reverse(result);
        return List.copyOf(result);
    }

    public synchronized List<Event> events() {
        return List.copyOf(events.values());
    }

    /**
     * Events that no other event names as parent. For example a→b and a→c give [b, c].
     */
    public synchronized List<Event> branchHeads() {
        java.util.Set<String> parentIds = events.values().stream()
                .map(Event::parentId)
                .filter(Objects::nonNull)
                .collect(java.util.stream.Collectors.toSet());
        return events.values().stream()
                .filter(event -> !parentIds.contains(event.id()))
                .toList();
    }

    public synchronized String activeId() {
        return activeId;
    }

    /**
     * Copies the map, so later appends do not reach the copy; the Event records themselves are
     * shared.
     */
    synchronized SessionDAG snapshot() {
        SessionDAG copy = new SessionDAG();
        copy.events.putAll(events);
        copy.activeId = activeId;
        return copy;
    }

    synchronized void restoreFrom(SessionDAG other) {
        Objects.requireNonNull(other, "source");
        events.clear();
        events.putAll(other.events);
        activeId = other.activeId;
    }

    synchronized void restoreEvents(List<Event> restoredEvents, String restoredActiveId) {
        events.clear();
        for (Event event : restoredEvents) {
            events.put(event.id(), event);
        }
        if (restoredActiveId != null && !events.containsKey(restoredActiveId)) {
            throw new IllegalArgumentException("Unknown active session event: " + restoredActiveId);
        }
        activeId = restoredActiveId;
    }

    public record Event(String id, String parentId, Message message, Instant createdAt) implements Serializable {
        public Event {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(createdAt, "createdAt");
        }
    }
}
