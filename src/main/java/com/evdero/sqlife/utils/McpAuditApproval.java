/*
 * Installs approval handlers on LocalServer that show the SQL audit dialog and block the
 * requesting thread until the user decides. The dialog always runs on the JavaFX thread, and its
 * answer comes back through a CompletableFuture. A shared reject-all flag, set by a REJECT_ALL
 * decision, turns every later request into an immediate rejection and is reported through
 * rejectAllRequested.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.plugin.PluginClientOperation;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.ai.SqlAuditDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Routes MCP approval requests through the SQL audit dialog.
 */
@Slf4j
public final class McpAuditApproval {

	/**
	 * Nothing in this class clears the flag once it is set.
	 */
	private static final AtomicBoolean REJECT_ALL = new AtomicBoolean(false);

	private McpAuditApproval() {
	}

	public static void install() {
		// Both handler kinds lead to the five-argument approve; missing details, SQL or operation
		// are passed as null.
		LocalServer.setMcpModificationApprovalHandler(McpAuditApproval::approve);
		LocalServer.setMcpModificationApprovalDetailsHandler(new LocalServer.McpModificationApprovalDetailsHandler() {
			@Override
			public boolean approve(String title, String description, Object details) {
				return McpAuditApproval.approve(title, description, details, null);
			}

			@Override
			public boolean approve(String title, String description, Object details, String fullSql) {
				return McpAuditApproval.approve(title, description, details, fullSql);
			}

			@Override
			public boolean approve(String title, String description, Object details, String fullSql, PluginClientOperation operation) {
				return McpAuditApproval.approve(title, description, details, fullSql, operation);
			}

			@Override
			public boolean rejectAllRequested() {
				return REJECT_ALL.get();
			}
		});
	}

	private static boolean approve(String title, String description) {
		return approve(title, description, null, null);
	}

	private static boolean approve(String title, String description, Object details, String fullSql) {
		return approve(title, description, details, fullSql, null);
	}

	private static boolean approve(String title, String description, Object details, String fullSql, PluginClientOperation operation) {
		// Checked before any dialog is shown, so no prompt appears after a reject-all.
		if (REJECT_ALL.get()) {
			return false;
		}

		CompletableFuture<SqlAuditDialog.Decision> future = new CompletableFuture<>();
		Runnable runnable = () -> {
			try {
				future.complete(
						operation == null
								? SqlAuditDialog.showDecision(resolveOwner(), title, description, details, fullSql)
								: SqlAuditDialog.showDecision(resolveOwner(), title, description, details, fullSql, operation));
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		};

		// Runs inline on the FX thread, because queuing with runLater and then blocking on get
		// there would wait forever.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}

		try {
			// Waits until the dialog completes the future; a failure in showDecision surfaces as
			// an ExecutionException and is treated as rejection.
			SqlAuditDialog.Decision decision = future.get();
			if (decision == SqlAuditDialog.Decision.REJECT_ALL) {
				REJECT_ALL.set(true);
				return false;
			}
			// Any other decision, including null, is treated as rejection.
			return decision == SqlAuditDialog.Decision.ACCEPT;
		} catch (InterruptedException e) {
			// Restores the interrupt status for the caller.
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception e) {
			log.warn("MCP audit dialog failed", e);
			return false;
		}
	}

	private static javafx.stage.Window resolveOwner() {
		// Returns null if the main window or its scene is absent.
		if (DesktopApp.mainWindow != null && DesktopApp.mainWindow.getScene() != null) {
			return DesktopApp.mainWindow.getScene().getWindow();
		}
		return null;
	}
}
