/*
 * Talks to the GitHub REST issues API for one owner and repository: it opens issues, reads an
 * issue with all of its comments, and posts comments. Construction builds one HttpClient and reads
 * build metadata from a git.properties classpath resource, which createIssueWithNumber appends to
 * each new issue body. Issue creation retries server errors, 429 and network failures with
 * doubling delays and reports failure as null. The read and comment paths go through request,
 * which throws on any non-2xx status. Payloads are built by hand with escapeJson, and responses
 * are parsed with one shared Jackson ObjectMapper.
 */
package com.evdero.logging;

import com.evdero.common.dto.IssueTicket;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;

/**
 * GitHubClient that:
 * - Reads git.properties from the classpath at construction time.
 * - Appends a Build Info section to opening POST bodies.
 * - Supports returning created issue number (createIssueWithNumber).
 */
public class GitHubClient {
	private final HttpClient client;
	private final String owner;
	private final String repo;
	private final String token;
	/**
	 * Total number of POST attempts made by createIssueWithNumber, not the number of extra
	 * retries; zero or less means no request is sent at all.
	 */
	private final int maxRetries;
	/**
	 * Used both as the connect timeout and as each request's own timeout.
	 */
	private final int timeoutSeconds;
	private final String apiBase;
	private static final ObjectMapper JSON = new ObjectMapper();

	// git.properties fields
	private String gitBranch;
	/**
	 * These fields and gitBranch are set once by loadGitProperties, and each one stays null when
	 * its key or the whole resource is missing.
	 */
	private String gitBuildTime;
	private String gitCommitId;
	private String gitCommitIdAbbrev;

	public GitHubClient(String owner, String repo, String token, int maxRetries, int timeoutSeconds) {
		this(owner, repo, token, maxRetries, timeoutSeconds, "https://api.github.com");
	}

	// package-private constructor that allows overriding the API base
	GitHubClient(String owner, String repo, String token, int maxRetries, int timeoutSeconds, String apiBase) {
		this.owner = owner;
		this.repo = repo;
		this.token = token;
		this.maxRetries = maxRetries;
		this.timeoutSeconds = timeoutSeconds;
		this.apiBase = apiBase;
		this.client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(timeoutSeconds))
				.build();

		// load git properties from classpath if present
		loadGitProperties();
	}

	private void loadGitProperties() {
		// If reading fails, the exception arrives before any field is assigned, so all four fields
		// stay null.
		try (InputStream in = GitHubClient.class.getClassLoader().getResourceAsStream("git.properties")) {
			if (in == null) {
				// no file found on classpath, leave null
				return;
			}
			Properties p = new Properties();
			p.load(in);
			this.gitBranch = p.getProperty("git.branch");
			this.gitBuildTime = p.getProperty("git.build.time");
			this.gitCommitId = p.getProperty("git.commit.id");
			this.gitCommitIdAbbrev = p.getProperty("git.commit.id.abbrev");
		} catch (IOException e) {
			// ignore - leave properties null if not found/invalid
		}
	}

	private String formatGitInfo() {
		// If all fields are null, return empty string
		if (gitBranch == null && gitCommitId == null && gitBuildTime == null && gitCommitIdAbbrev == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n## Build Info\n\n");
		if (gitBranch != null) sb.append("**Branch:** ").append(gitBranch).append("\n");
		if (gitBuildTime != null) sb.append("**Build Time:** ").append(gitBuildTime).append("\n");
		if (gitCommitId != null) sb.append("**Commit:** ").append(gitCommitId).append("\n");
		if (gitCommitIdAbbrev != null) sb.append("**Commit (abbrev):** ").append(gitCommitIdAbbrev).append("\n");
		return sb.toString();
	}

	// keep simple method for projects that just want boolean success
	public boolean createIssue(String title, String body) {
		// Any outcome without a positive issue number counts as failure, including a created issue
		// whose response lacks a number.
		return createIssueWithNumber(title, body) != null;
	}

	// appends build info to the body when available
	public Long createIssueWithNumber(String title, String body) {
		String endpoint = String.format("%s/repos/%s/%s/issues", apiBase, owner, repo);
		// Concatenation happens before escaping, so a null body becomes the text "null" followed
		// by the build info, while a null title becomes JSON null.
		String payload = String.format("{\"title\":%s,\"body\":%s}",
				escapeJson(title), escapeJson(body + formatGitInfo()));

		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(endpoint))
				.header("Authorization", "Bearer " + token)
				.header("Accept", "application/vnd.github+json")
				.header("X-GitHub-Api-Version", "2022-11-28")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload))
				.timeout(Duration.ofSeconds(timeoutSeconds))
				.build();

		// Delays double after each failed attempt (1 s, 2 s, 4 s, and so on), and no sleep follows
		// the last attempt, so maxRetries 3 waits at most 1 + 2 = 3 seconds.
		for (int attempt = 0; attempt < maxRetries; attempt++) {
			try {
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() >= 200 && response.statusCode() < 300) {
					// A body that fails to parse throws an IOException subclass, so it is handled
					// below like a network error and the POST is sent again.
					JsonNode json = JSON.readTree(response.body());
					long number = json.path("number").asLong();
					return number > 0 ? number : null;
				}
				// 5xx or 429: retry with backoff
				if ((response.statusCode() >= 500 || response.statusCode() == 429) && attempt < maxRetries - 1) {
					Thread.sleep((long) Math.pow(2, attempt) * 1000L);
					continue;
				}
				// log and return null on non-retryable errors
				System.err.println("Failed to create GitHub issue: HTTP " + response.statusCode());
				return null;
			} catch (IOException e) {
				// retry on network errors
				System.err.println("Network error creating GitHub issue: " + e.getMessage());
				if (attempt < maxRetries - 1) {
					try {
						Thread.sleep((long) Math.pow(2, attempt) * 1000L);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag so that callers can still see the
						// interruption.
						Thread.currentThread().interrupt();
						return null;
					}
				} else {
					return null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				System.err.println("Interrupted while creating GitHub issue");
				return null;
			}
		}
		// Reached only when maxRetries is not positive, because every attempt inside the loop
		// either returns or sleeps.
		return null;
	}

	/**
	 * Unlike issue creation, there are no retries here: any non-2xx status or parse error reaches
	 * the caller as an exception.
	 */
	public IssueTicket getIssue(long issueNumber) throws IOException, InterruptedException {
		JsonNode issue = request("GET", "/issues/" + issueNumber, null);
		IssueTicket result = new IssueTicket();
		result.setNumber(issue.path("number").asLong());
		// A missing number reads as 0, so a response that lacks one, or that has a different
		// number or no state, is rejected.
		if (result.getNumber() != issueNumber || !issue.hasNonNull("state")) {
			throw new IOException("Invalid GitHub issue response");
		}
		result.setTitle(issue.path("title").asText(""));
		result.setBody(issue.path("body").asText(""));
		result.setState(issue.path("state").asText());
		// Pages of 100 comments are fetched until a page is shorter than 100, so a count that is
		// an exact multiple of 100 costs one extra request that returns an empty array.
		for (int page = 1; ; page++) {
			JsonNode comments = request("GET", "/issues/" + issueNumber + "/comments?per_page=100&page=" + page, null);
			if (!comments.isArray()) {
				throw new IOException("Invalid GitHub comments response");
			}
			for (JsonNode item : comments) {
				IssueTicket.Comment comment = new IssueTicket.Comment();
				comment.setId(item.path("id").asLong());
				comment.setAuthor(item.path("user").path("login").asText(""));
				comment.setCreatedAt(item.path("created_at").asText(""));
				comment.setBody(item.path("body").asText(""));
				result.getComments().add(comment);
			}
			if (comments.size() < 100) return result;
		}
	}

	public void addComment(long issueNumber, String body) throws IOException, InterruptedException {
		addCommentWithId(issueNumber, body);
	}

	/**
	 * A blank body is rejected before any network call. The issue is then fetched to check that
	 * its state is "open", which costs one extra GET; any other state throws.
	 */
	public long addCommentWithId(long issueNumber, String body) throws IOException, InterruptedException {
		if (body == null || body.isBlank()) {
			throw new IllegalArgumentException("Empty issue comment");
		}
		JsonNode issue = request("GET", "/issues/" + issueNumber, null);
		if (!"open".equals(issue.path("state").asText())) {
			throw new IOException("GitHub issue is closed");
		}
		JsonNode comment = request("POST", "/issues/" + issueNumber + "/comments",
				"{\"body\":" + escapeJson(body) + "}");
		long id = comment.path("id").asLong();
		// A missing id reads as 0, so a 2xx response without an id still fails.
		if (id <= 0) {
			throw new IOException("Invalid GitHub comment response");
		}
		return id;
	}

	private JsonNode request(String method, String path, String body)
			throws IOException, InterruptedException {
		// The path is appended after /repos/owner/repo, and it may carry its own query string.
		HttpRequest.Builder req = HttpRequest.newBuilder()
				.uri(URI.create(apiBase + "/repos/" + owner + "/" + repo + path))
				.header("Accept", "application/vnd.github+json")
				.header("X-GitHub-Api-Version", "2022-11-28")
				.timeout(Duration.ofSeconds(timeoutSeconds));
		// Authorization is sent only with a non-blank token, whereas createIssueWithNumber always
		// sends the header.
		if (token != null && !token.isBlank()) {
			req.header("Authorization", "Bearer " + token);
		}
		// With a null body a GET is sent whatever method is passed; with a body, the given method
		// is used with a JSON content type.
		if (body == null) {
			req.GET();
		} else {
			req.header("Content-Type", "application/json")
					.method(method, HttpRequest.BodyPublishers.ofString(body));
		}
		HttpResponse<String> response = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IOException("GitHub API HTTP " + response.statusCode());
		}
		return JSON.readTree(response.body());
	}

	public void shutdown() {
		// nothing to release
	}

	private String escapeJson(String text) {
		if (text == null) return "null";
		StringBuilder sb = new StringBuilder();
		sb.append('"');
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x7F) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}
}
