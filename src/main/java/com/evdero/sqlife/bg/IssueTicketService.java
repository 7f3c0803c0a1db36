/*
 * Keeps GitHub issues and the local IssueTicket cache in step: submit creates an issue and then
 * caches it, refresh pulls remote state for open tickets into the cache and rereads it, and
 * sendReply posts a comment and then records it as seen. GitHub access comes from a supplier that
 * may yield null, which each path treats as not configured.
 */
package com.evdero.sqlife.bg;

import com.evdero.common.dto.IssueTicket;
import com.evdero.common.response.Result;
import com.evdero.logging.GitHubClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class IssueTicketService {
    private final AbstractClient client;
    private final Supplier<GitHubClient> github;

    public IssueTicketService(AbstractClient client, Supplier<GitHubClient> github) {
        this.client = client;
        this.github = github;
    }

    public SubmissionResult submit(String title, String body) {
        GitHubClient gitHub = github.get();
        // With no client or no number nothing is saved locally, and the result is (null, false).
        Long number = gitHub == null ? null : gitHub.createIssueWithNumber(title, body);
        if(number == null) return new SubmissionResult(null, false);

        IssueTicket ticket = new IssueTicket();
        ticket.setNumber(number);
        ticket.setTitle(title);
        ticket.setBody(body);
        try {
            // Once the issue exists its number is returned; saved is true only for a 200 save, and
            // a thrown RuntimeException becomes false.
            return new SubmissionResult(number, client.saveIssueTicket(ticket).getCode() == 200);
        } catch (RuntimeException e) {
            return new SubmissionResult(number, false);
        }
    }

    public RefreshResult loadCached() {
        Result result = client.getIssueTickets();
        // A non-200 read throws with the server message, which also aborts refresh before any
        // GitHub call.
        if(result.getCode() != 200)
            throw new IllegalStateException(result.getMsg());
        return new RefreshResult((List<IssueTicket>) result.getData(), false);
    }

    /**
     * Re-syncs tickets still marked open against GitHub and reloads the local cache.
     */
    public RefreshResult refresh() {
        List<IssueTicket> cachedTickets = loadCached().tickets();
        List<IssueTicket> updatedTickets = new ArrayList<>();
        boolean cacheRefreshFailed = false;
        GitHubClient gitHub = null;

        for(IssueTicket cachedTicket : cachedTickets) {
            IssueTicket updatedTicket = cachedTicket;
            if(!cachedTicket.isClosed()) {
                try {
                    // Fetched once, and only when some ticket is still open.
                    if(gitHub == null) gitHub = github.get();
                    if(gitHub == null) throw new IllegalStateException("GitHub is not configured");

                    updatedTicket = gitHub.getIssue(cachedTicket.getNumber());
                    // The fetched copy keeps the locally stored seen-comment id.
                    updatedTicket.setSeenCommentId(cachedTicket.getSeenCommentId());

                    if(client.saveIssueTicket(updatedTicket).getCode() != 200) {
                        updatedTicket = cachedTicket;
                        cacheRefreshFailed = true;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop still goes on with the remaining
                    // tickets.
                    Thread.currentThread().interrupt();
                    cacheRefreshFailed = true;
                } catch (Exception e) {
                    updatedTicket = cachedTicket;
                    cacheRefreshFailed = true;
                }
            }
            updatedTickets.add(updatedTicket);
        }

        // When the reread succeeds, the stored list is returned and updatedTickets is discarded;
        // only when it fails are the in-memory results returned, flagged failed. E.g. one failed
        // save among three tickets yields the reread list with failed true.
        Result result = client.getIssueTickets();
        return result.getCode() == 200
                ? new RefreshResult((List<IssueTicket>) result.getData(), cacheRefreshFailed)
                : new RefreshResult(updatedTickets, true);
    }

    public void sendReply(IssueTicket ticket, String message) throws Exception {
        // Checked before GitHub is contacted.
        if(ticket.isClosed()) throw new IllegalStateException("Issue is closed");

        GitHubClient gitHub = github.get();
        if(gitHub == null) throw new IllegalStateException("GitHub is not configured");

        long commentId = gitHub.addCommentWithId(ticket.getNumber(), message);
        try {
            client.markIssueTicketRead(ticket.getNumber(), commentId);
        } catch (RuntimeException ignored) {
            // The comment is already posted; failing to mark it read locally is ignored.
        }
    }

    public record SubmissionResult(Long number, boolean saved) {}

    public record RefreshResult(List<IssueTicket> tickets, boolean failed) {}
}
