/*
 * Builds a menu of checkboxes that toggle the visibility of a FastTableView's columns. Each table
 * column after the first gets one item. Table column i is paired with database column i-1 from the
 * given list, so the first table column has no counterpart, and ROWID columns are left out. A
 * database column with a non-blank comment also shows a shortened comment, with the full text in a
 * tooltip. Clicking an item flips its checkbox and applies the new state to the table; setup
 * clears and rebuilds the items on every call.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbData;
import com.evdero.sqlife.control.FastTableView;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class FastTableColumnsMenu extends ContextMenu {

    /**
     * Longer comments are cut to this many characters, e.g. "customer email address" is shown as
     * "customer e".
     */
    private static final int MAX_COMMENT_LENGTH = 10;


    public FastTableColumnsMenu() {
        super();
    }


    public void setup(FastTableView<Map<String, ColumnValue>> tableView, List<DbData.Column> columns) {

        getItems().clear();

        // Takes the width of the widest header among the columns after the first, measured with a
        // default-font Text node, or 0 if there is only one column. A fixed 36 is then added, e.g.
        // a widest header of 80 gives 116.
        double maxLabelWidth = tableView.getColumns().stream()
                .skip(1)
                .mapToDouble(c -> new Text(c.getText()).getLayoutBounds().getWidth())
                .max()
                .orElse(0.0);
        maxLabelWidth += 36;

        for (int i = 1; i < tableView.getColumns().size(); i++) {

            // Table columns beyond the list's size are paired with null and are still listed,
            // without a comment. E.g. with 5 table columns and 3 database columns, i=4 gets null.
            DbData.Column column = i <= columns.size() ? columns.get(i - 1) : null;
            // ROWID columns get no item, so they cannot be toggled from this menu.
            if (column != null && column.getType() == Types.ROWID) continue;

            FastTableView.Column tableColumn = (FastTableView.Column) tableView.getColumns().get(i);

            CheckBox checkBox = new CheckBox(tableColumn.getText());
            checkBox.setSelected(tableColumn.isVisible());
            checkBox.setMouseTransparent(true); // so clicks are handled by the menu item
            checkBox.setFocusTraversable(false);

            HBox content = new HBox(4, checkBox);
            content.setAlignment(Pos.CENTER_LEFT);

            double commentWidth = 0;
            // Line breaks become spaces so the shown comment stays on one line, while the tooltip
            // keeps the original text.
            if (column != null && column.getComment() != null && !column.getComment().isBlank()) {
                String comment = column.getComment()
                        .replace("\r\n", " ")
                        .replace("\n", " ")
                        .replace("\r", " ");

                Text commentText = new Text(comment.substring(0, Math.min(comment.length(), MAX_COMMENT_LENGTH)));
                commentText.getStyleClass().add("comment");

                // Uses the checkbox's font family at two points smaller.
                final Font font = Font.font(checkBox.getFont().getFamily(), checkBox.getFont().getSize() - 2);
                commentText.setFont(font);

                Tooltip.install(commentText, new Tooltip(column.getComment()));
                content.getChildren().add(commentText);
                // The extra 4 matches the HBox spacing placed between the checkbox and the
                // comment.
                commentWidth = commentText.getLayoutBounds().getWidth() + 4;
            }

            // Picking on bounds lets clicks in gaps between the children still land on the row.
            content.setPickOnBounds(true);
            // Every row gets the same header width, so the comments line up and only their own
            // width varies.
            content.setPrefWidth(maxLabelWidth + commentWidth);

            // With hide-on-click off, the menu stays open so several columns can be toggled in one
            // go.
            CustomMenuItem item = new CustomMenuItem(content, false);
            item.setOnAction(e -> {
                // The checkbox is mouse transparent, so its state changes only here before being
                // pushed to the table.
                checkBox.setSelected(!checkBox.isSelected());
                tableView.setColumnVisible(tableColumn, checkBox.isSelected());
            });

            getItems().add(item);
        }
    }

}
