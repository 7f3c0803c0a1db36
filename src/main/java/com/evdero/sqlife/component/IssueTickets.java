/*
 * Panel that lists support tickets, shows the selected ticket's discussion and sends replies.
 * Loads and sends run on ThreadPoolUtil.EXECUTOR through CompletableFuture, and each result is
 * applied back on the FX thread with Platform.runLater. The busy flag blocks overlapping work:
 * sendReply returns early while busy, and a refresh requested while busy sets refreshQueued and
 * runs once the current load finishes. updateList rebuilds the visible list from tickets and
 * restores the selection by ticket number; showTicket renders the ticket and marks it read when
 * the panel is active, and unread counts go out through unreadChanged.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.IssueTicket;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.logging.GitHubIssueAppender;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.IssueTicketService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class IssueTickets extends BorderPane {

    /**
     * Used directly only for marking tickets read; loading and replying go through service.
     */
    private final AbstractClient client;
    private final IssueTicketService service;
    private final IntConsumer unreadChanged;
    private final ListView<IssueTicket> list = new ListView<>();
    private final TextArea discussion = new TextArea();
    private final TextArea reply = new TextArea();
    private final Button send = new Button(ResourceBundleHolder.tr("Tickets.send"));
    private final Button refresh = new Button(ResourceBundleHolder.tr("Tickets.refresh"));
    private final CheckBox showClosed = new CheckBox(ResourceBundleHolder.tr("Tickets.showClosed"));
    private final Label status = new Label();
    /**
     * Every loaded ticket, closed ones included; the ListView shows a filtered copy built by
     * updateList.
     */
    private List<IssueTicket> tickets = new ArrayList<>();
    /**
     * True while a load or a send is in flight; setBusy keeps the controls in step with it.
     */
    private boolean busy;
    /**
     * Tickets are marked read on display only while this is true.
     */
    private boolean active;
    private boolean refreshQueued;
    /**
     * Suppresses the selection listener while items are replaced, so showTicket runs once at the
     * end of updateList instead of once for each intermediate selection.
     */
    private boolean updatingList;

    public IssueTickets(AbstractClient client, IntConsumer unreadChanged) {
        this.client = client;
        this.service = new IssueTicketService(client, GitHubIssueAppender::configuredClient);
        this.unreadChanged = unreadChanged;
        setPadding(new Insets(10));
        discussion.setEditable(false);
        discussion.setWrapText(true);
        reply.setWrapText(true);
        reply.setPromptText(ResourceBundleHolder.tr("Tickets.replyPrompt"));
        reply.setPrefRowCount(4);
        // Both start disabled until an open ticket is selected.
        send.setDisable(true);
        reply.setDisable(true);
        refresh.setOnAction(event -> refresh());
        send.setOnAction(event -> sendReply());
        // Rebuilding the list clears the reply through showTicket, so the draft is restored only
        // if the same ticket number is still selected afterwards.
        showClosed.setOnAction(event -> {
            IssueTicket selected = list.getSelectionModel().getSelectedItem();
            String draft = reply.getText();
            updateList();
            IssueTicket current = list.getSelectionModel().getSelectedItem();
            if (selected != null && current != null && current.getNumber() == selected.getNumber()) {
                reply.setText(draft);
            }
        });
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(IssueTicket ticket, boolean empty) {
                super.updateItem(ticket, empty);
                // Label format is "#12 — Title", with a bullet prefix when there are unread
                // replies and a closed suffix when closed.
                setText(empty || ticket == null ? null :
                        (ticket.hasUnreadReplies() ? "\u25cf " : "") + "#" + ticket.getNumber() + " \u2014 " + ticket.getTitle()
                                + (ticket.isClosed() ? " (" + ResourceBundleHolder.tr("Tickets.closed") + ")" : ""));
            }
        });
        list.getSelectionModel().selectedItemProperty().addListener((obs, oldTicket, newTicket) -> {
            if (!updatingList) {
                showTicket(newTicket);
            }
        });
        // Send enablement follows every edit of the reply text.
        reply.textProperty().addListener((obs, oldText, newText) -> updateControls());

        VBox listBox = new VBox(8, showClosed, list);
        VBox.setVgrow(list, Priority.ALWAYS);
        VBox right = new VBox(8, discussion, reply, send);
        VBox.setVgrow(discussion, Priority.ALWAYS);
        SplitPane split = new SplitPane(listBox, right);
        split.setDividerPositions(0.28);
        setCenter(split);
        HBox top = new HBox(10, refresh, status);
        top.setPadding(new Insets(0, 0, 10, 0));
        setTop(top);
    }

    /**
     * Becoming active marks the selected ticket read at once; becoming inactive changes nothing
     * else.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            markRead(list.getSelectionModel().getSelectedItem());
        }
    }

    public void refresh() {
        refresh(null);
    }

    /** Shows the cached tickets instead of refreshing them. */
    public void loadCachedTickets() {
        refresh(null, false);
    }

    private void refresh(String prefix) {
        refresh(prefix, true);
    }

    /**
     * The selected ticket number and draft are captured before the async load so they can be
     * restored after the list is replaced. remote chooses service::refresh or service::loadCached.
     * On an exception tickets keep their old contents and only the status changes; prefix is
     * prepended, e.g. a failed send that reloads fine shows "<sendFailed> <checked>".
     */
    private void refresh(String prefix, boolean remote) {
        // Only the flag is kept: the queued run later happens as a remote refresh with no prefix,
        // even if the request was a cached load or carried a prefix.
        if (busy) {
            refreshQueued = true;
            return;
        }
        refreshQueued = false;
        IssueTicket selected = list.getSelectionModel().getSelectedItem();
        long selectedNumber = selected == null ? -1L : selected.getNumber();
        String draft = reply.getText();
        setBusy(true);
        status.setText(ResourceBundleHolder.tr("Tickets.checking"));
        CompletableFuture
                .supplyAsync(remote ? service::refresh : service::loadCached, ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, ex) -> Platform.runLater(() -> {
                    setBusy(false);
                    if (ex != null) {
                        status.setText(ResourceBundleHolder.tr("Tickets.checkFailed"));
                    } else {
                        tickets = result.tickets();
                        updateList();
                        IssueTicket current = list.getSelectionModel().getSelectedItem();
                        // updateList cleared the reply through showTicket, so the draft is
                        // restored only for the same ticket.
                        if (current != null && current.getNumber() == selectedNumber) {
                            reply.setText(draft);
                        }
                        // A failed result still replaces tickets with the tickets it carries; only
                        // the status text differs.
                        status.setText(result.failed() ? ResourceBundleHolder.tr("Tickets.checkFailed")
                                : ResourceBundleHolder.tr("Tickets.checked"));
                        updateUnread();
                    }
                    if (prefix != null) {
                        status.setText(prefix + " " + status.getText());
                    }
                    // Checked after setBusy(false), so the rerun starts instead of queuing itself
                    // again.
                    if (refreshQueued) {
                        refresh();
                    }
                }));
    }

    /**
     * The items are replaced, so the selection is matched again by number (-1 when none was
     * selected); if that ticket is gone or filtered out, the first item is selected, or none when
     * the list is empty.
     */
    private void updateList() {
        IssueTicket selected = list.getSelectionModel().getSelectedItem();
        long selectedNumber = selected == null ? -1L : selected.getNumber();
        updatingList = true;
        list.getItems().setAll(tickets.stream().filter(ticket -> showClosed.isSelected() || !ticket.isClosed()).toList());
        list.getItems().stream()
                .filter(ticket -> ticket.getNumber() == selectedNumber)
                .findFirst()
                .ifPresentOrElse(list.getSelectionModel()::select,
                        list.getSelectionModel()::selectFirst);
        updatingList = false;
        showTicket(list.getSelectionModel().getSelectedItem());
    }

    /**
     * The reply is cleared on every call, so callers that want to keep a draft restore it
     * afterwards. The text is the header, the open or closed state, the body, then each comment
     * after a rule line with its creation time.
     */
    private void showTicket(IssueTicket ticket) {
        reply.clear();
        if (ticket == null) {
            discussion.setText(ResourceBundleHolder.tr("Tickets.empty"));
        } else {
            StringBuilder text = new StringBuilder("#" + ticket.getNumber() + " \u2014 " + ticket.getTitle());
            text.append("\n").append(ResourceBundleHolder.tr(ticket.isClosed() ? "Tickets.closed" : "Tickets.open"));
            text.append("\n\n").append(ticket.getBody());
            for (IssueTicket.Comment comment : ticket.getComments()) {
                text.append("\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
                        .append(comment.getCreatedAt()).append("\n\n")
                        .append(comment.getBody());
            }
            discussion.setText(text.toString());
            if (active) {
                markRead(ticket);
            }
        }
        updateControls();
    }

    /**
     * Tickets without unread replies are skipped. The comment id is captured before the async
     * call, and on success every ticket with the same number gets the larger of its seen id and
     * that id, so a late response never lowers it; list.refresh redraws the bullet. A failure only
     * changes the status text.
     */
    private void markRead(IssueTicket ticket) {
        if (ticket == null || !ticket.hasUnreadReplies()) {
            return;
        }
        long commentId = ticket.latestCommentId();
        CompletableFuture.supplyAsync(
                        () -> client.markIssueTicketRead(ticket.getNumber(), commentId), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, ex) -> Platform.runLater(() -> {
                    if (ex == null && result.getCode() == 200) {
                        tickets.stream()
                                .filter(current -> current.getNumber() == ticket.getNumber())
                                .forEach(current -> current.setSeenCommentId(Math.max(current.getSeenCommentId(), commentId)));
                        list.refresh();
                        updateUnread();
                    } else {
                        status.setText(ResourceBundleHolder.tr("Tickets.saveFailed"));
                    }
                }));
    }

    /**
     * The checks repeat updateControls because the button state may lag. Checked exceptions are
     * wrapped in IllegalStateException so runAsync can report them, and the interrupt flag is
     * restored. On success the reply is cleared before reloading; on failure the text stays and
     * the prefixed refresh restores it if the same ticket is still selected.
     */
    private void sendReply() {
        IssueTicket ticket = list.getSelectionModel().getSelectedItem();
        if (busy || ticket == null || ticket.isClosed() || reply.getText().isBlank()) {
            return;
        }
        String body = reply.getText().trim();
        setBusy(true);
        CompletableFuture.runAsync(() -> {
                    try {
                        service.sendReply(ticket, body);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(ex);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }, ThreadPoolUtil.EXECUTOR)
                .whenComplete((ignored, ex) -> Platform.runLater(() -> {
                    // Cleared before refreshing, otherwise refresh would only set refreshQueued.
                    setBusy(false);
                    if (ex == null) {
                        reply.clear();
                        refresh();
                    } else {
                        refresh(ResourceBundleHolder.tr("Tickets.sendFailed"));
                    }
                }));
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        refresh.setDisable(busy);
        list.setDisable(busy);
        showClosed.setDisable(busy);
        updateControls();
    }

    /**
     * The reply is disabled while busy, with no selection or for a closed ticket; send also needs
     * non-blank text.
     */
    private void updateControls() {
        IssueTicket ticket = list.getSelectionModel().getSelectedItem();
        boolean readOnly = busy || ticket == null || ticket.isClosed();
        reply.setDisable(readOnly);
        send.setDisable(readOnly || reply.getText().isBlank());
    }

    /**
     * The checkbox label counts unread tickets among closed ones only, e.g. "Show closed (2)",
     * while the callback receives the unread count across all tickets.
     */
    private void updateUnread() {
        long unreadTickets = tickets.stream().filter(IssueTicket::isClosed).filter(IssueTicket::hasUnreadReplies).count();
        showClosed.setText(ResourceBundleHolder.tr("Tickets.showClosed") + (unreadTickets > 0 ? " (" + unreadTickets + ")" : ""));
        unreadChanged.accept((int) tickets.stream().filter(IssueTicket::hasUnreadReplies).count());
    }
}
