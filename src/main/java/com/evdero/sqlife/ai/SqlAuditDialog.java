package com.evdero.sqlife.ai;

import com.evdero.common.plugin.PluginClientOperation;
import com.evdero.common.utils.JsonUtils;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Modal dialog that shows a statement the assistant (or an outside MCP agent) wants to run and
 * asks the user to accept it, reject it, or reject it and everything that follows. Must be called
 * on the FX thread; it blocks until the user decides. Closing the dialog rejects.
 */
public final class SqlAuditDialog {

    public enum Decision {
        ACCEPT, REJECT, REJECT_ALL
    }

    private SqlAuditDialog() {
    }

    /**
     * @param toolName     the tool or method that would run the statement
     * @param sql          the statement text
     * @param details      extra data, such as batch parameters; shown as JSON when present
     * @param connectionId the database the statement would run on, when known
     */
    public static Decision showDecision(Window owner, String toolName, String sql, Object details, String connectionId) {
        return showDecision(owner, toolName, sql, details, connectionId, null);
    }

    public static Decision showDecision(Window owner, String toolName, String sql, Object details, String connectionId,
                                        PluginClientOperation operation) {
        // The header shows the plugin's operation when one is given, otherwise the kind the safety
        // policy reads from the SQL.
        String operationName = operation != null ? operation.name() : SqlExecutionSafetyPolicy.classify(sql).name();
        var accept = new ButtonType(tr("Assistant.approval.allow", "Allow"), ButtonBar.ButtonData.OK_DONE);
        var reject = new ButtonType(tr("Assistant.approval.deny", "Deny"), ButtonBar.ButtonData.CANCEL_CLOSE);
        var rejectAll = new ButtonType("Deny all", ButtonBar.ButtonData.OTHER);

        var dialog = new Dialog<Decision>();
        dialog.setTitle(tr("Assistant.approval.title", "Approval needed"));
        dialog.setHeaderText(tr("Assistant.approval.message", "The assistant wants to run %s (%s). Allow it?")
                .formatted(toolName, operationName));
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Application modal: no other window of the program takes input until the user decides.
        dialog.initModality(Modality.APPLICATION_MODAL);

        var content = new VBox(8);
        if (connectionId != null && !connectionId.isBlank()) {
            content.getChildren().add(new Label("Connection: " + connectionId));
        }
        content.getChildren().add(readOnlyText(sql == null ? "" : sql.strip(), 10));
        if (details != null) {
            // A string is shown as is, and anything else is rendered as JSON. A result of "null"
            // or blank text shows no details section.
            String detailText = details instanceof String text ? text : JsonUtils.toString(details);
            if (detailText != null && !detailText.isBlank() && !"null".equals(detailText)) {
                content.getChildren().addAll(new Label("Details:"), readOnlyText(detailText, 5));
            }
        }
        content.setPrefWidth(640);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().setAll(accept, rejectAll, reject);
        // Any button other than Allow and Deny all counts as Deny.
        dialog.setResultConverter(button -> button == accept ? Decision.ACCEPT
                : button == rejectAll ? Decision.REJECT_ALL : Decision.REJECT);
        // showAndWait must run on the FX application thread and throws IllegalStateException
        // elsewhere. Closing the window without a choice gives REJECT.
        return dialog.showAndWait().orElse(Decision.REJECT);
    }

    private static TextArea readOnlyText(String text, int rows) {
        var area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefRowCount(rows);
        area.getStyleClass().add("sql-audit-text");
        return area;
    }
}
