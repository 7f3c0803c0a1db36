/*
 * Shows a tree-table option by its translated name and, when a translated description exists, adds
 * a question icon to the right of the name whose tooltip shows that description.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbProperties;
import com.evdero.sqlife.Icons;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignM;

public class OptNameCell extends TreeTableCell<DbProperties.DbProp, DbProperties.DbProp> {

    public OptNameCell() {
        setContentDisplay(ContentDisplay.RIGHT);
    }

    @Override
    protected void updateItem(DbProperties.DbProp item, boolean empty) {
        super.updateItem(item, empty);
        // A null item covers empty rows as well, so old text and icon are cleared.
        if (item == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        // The label is looked up under Options.<name>, with the raw name passed as the fallback
        // argument.
        setText(ResourceBundleHolder.tr("Options." + item.getName(), item.getName()));

        final String description = ResourceBundleHolder.tr("Options." + item.getName() + ".description", "");
        // For an option named foo the description key is Options.foo.description; a blank result
        // shows no icon.
        if (description.isBlank()) {
            setGraphic(null);
        } else {
            final FontIcon questionIcon = Icons.of(MaterialDesignM.MESSAGE_QUESTION_OUTLINE);
            Tooltip.install(questionIcon, new Tooltip(description));
            setGraphic(questionIcon);
        }
    }
}
