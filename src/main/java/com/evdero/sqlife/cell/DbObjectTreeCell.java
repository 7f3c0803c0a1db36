/*
 * Draws each database object in the object tree as a JavaFX cell and opens a context menu that
 * fits its type. updateItem builds the row graphic from the item: a spinning refresh icon while
 * the tree item is busy, or else a type icon, the name, an optional comment and a tooltip. The
 * context menus are static and built on first use, so all cells share one menu per object type.
 * Before a menu opens, showContextMenu stores the view, tree, tree item and clicked object in
 * static AtomicReference fields. The menu actions read those fields, and clearMenuRefs empties
 * them when a menu hides.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.MainWindow;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.control.ObjectTreeItem;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.menu.DbColumnMenu;
import com.evdero.sqlife.menu.DbFunctionMenu;
import com.evdero.sqlife.menu.DbIndexMenu;
import com.evdero.sqlife.menu.DbProcedureMenu;
import com.evdero.sqlife.menu.DbTableMenu;
import com.evdero.sqlife.menu.DbTriggerMenu;
import com.evdero.sqlife.menu.DbTypeMenu;
import com.evdero.sqlife.menu.DbViewMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;
import org.kordamp.ikonli.materialdesign2.MaterialDesignK;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignR;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.kordamp.ikonli.materialdesign2.MaterialDesignW;

/**
 * A TreeCell for DbObject values. The TreeView reuses cells for different rows, so updateItem
 * first clears the graphic and stops any running animation before it draws the new item. Each
 * instance owns only its loading animation. All menus and the context they act on live in static
 * fields shared by every cell.
 */
@Slf4j
public class DbObjectTreeCell extends TreeCell<DbObject> {

    /**
     * Shared menus, one per object type, stay null until the first request for that type and are
     * then kept. The plain ContextMenus built in showContextMenu read their context from the
     * AtomicReference fields below rather than from a cell.
     */
    private static ContextMenu folderMenu;
    /**
     * Unlike the other menus, these two are public. Like every Db...Menu field, each is built with
     * the view and cell on first use and rebound with setRefs on each later request.
     */
    public static DbTableMenu tableMenu;
    public static DbViewMenu viewMenu;
    private static DbFunctionMenu functionMenu;
    private static DbProcedureMenu procedureMenu;
    private static DbTriggerMenu triggerMenu;
    private static DbIndexMenu indexMenu;
    private static DbColumnMenu columnMenu;
    private static DbTypeMenu typeMenu;
    /**
     * These ContextMenus are assembled inline in showContextMenu. Their item handlers read the
     * static references because one menu instance serves whichever cell last asked for it.
     */
    private static ContextMenu constraintMenu;
    private static ContextMenu sequenceMenu;
    private static ContextMenu mviewMenu;
    private static ContextMenu jobMenu;
    private static ContextMenu synonymMenu;
    private static ContextMenu packageMenu;
    private static ContextMenu dblinkMenu;
    private static ContextMenu dirMenu;
    private static ContextMenu extensionMenu;
    private static ContextMenu eventMenu;
    private static ContextMenu secretMenu;
    /**
     * These are kept static next to constraintMenu so that each request can set their disabled
     * state from the clicked constraint's status before the shared menu is shown.
     */
    private static MenuItem constraintDisableMI;
    private static MenuItem constraintEnableMI;
    /**
     * The extension pair: the first item is labelled as a drop and the second as a create. Each
     * request disables one of them based on the extension's status.
     */
    private static MenuItem extensionDisableMI;
    private static MenuItem extensionEnableMI;

    /**
     * This cell's spinner, kept so that the next updateItem call can stop it before drawing
     * anything new.
     */
    private RotateTransition loadingAnimation;


    /**
     * Context of the menu request being served: the view whose methods the actions call, the tree
     * whose selection drives multi-item drops, and the tree item under the pointer. All three are
     * set at the top of showContextMenu and reset by clearMenuRefs.
     */
    private static final AtomicReference<ObjectView> objectViewRef = new AtomicReference<>();
    private static final AtomicReference<TreeView<DbObject>> treeViewRef = new AtomicReference<>();
    private static final AtomicReference<TreeItem<DbObject>> treeItemRef = new AtomicReference<>();

    /**
     * The clicked object, with one slot per inline menu type, read by that menu's actions and by
     * its show-time logic. SECRET has no slot because its only action works from the tree
     * selection and treeItemRef.
     */
    private static final AtomicReference<DbObject> folderItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> sequenceItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> mviewItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> jobItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> synonymItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> packageItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> dblinkItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> extensionItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> eventItemRef = new AtomicReference<>();
    private static final AtomicReference<DbObject> constraintItemRef = new AtomicReference<>();


    /**
     * Resets every shared reference to null. It runs when a menu hides and at the start of each
     * new request, so one request's context is not carried into the next. Handlers that null-check
     * these references return without acting.
     */
    private static void clearMenuRefs() {
        objectViewRef.set(null);
        treeViewRef.set(null);
        treeItemRef.set(null);

        folderItemRef.set(null);
        sequenceItemRef.set(null);
        mviewItemRef.set(null);
        jobItemRef.set(null);
        synonymItemRef.set(null);
        packageItemRef.set(null);
        dblinkItemRef.set(null);
        extensionItemRef.set(null);
        eventItemRef.set(null);
        constraintItemRef.set(null);
    }

    /**
     * Installs clearMenuRefs as the menu's onHidden handler. A ContextMenu holds a single onHidden
     * handler, so this call replaces any handler set before it and is replaced by any set after
     * it. The order of calls in showContextMenu therefore decides which behaviour a menu keeps.
     */
    private static void attachClearOnHidden(ContextMenu menu) {
        menu.setOnHidden(e -> clearMenuRefs());
    }

    /**
     * Takes the view that owns the tree. Both handlers close over it, so anything started from
     * this cell goes to that view.
     */
    public DbObjectTreeCell(ObjectView objectView) {

        getStyleClass().add("object-cell");
        // A double-click loads children for the selected item. Any other click count returns at
        // once.
        setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getClickCount() != 2) {
                return;
            }
            // Reads the tree's selected item, not this cell's item, and casts it. Any TreeItem
            // that is not an ObjectTreeItem throws ClassCastException here.
            ObjectTreeItem treeItem = (ObjectTreeItem) getTreeView().getSelectionModel().getSelectedItem();
            // Non-leaf items return without loading. Only leaf items reach loadChildObject.
            if (!treeItem.isLeaf()) {
                return;
            }

            objectView.loadChildObject(treeItem);

        });
        // Handles a right-click or a keyboard context-menu request. Every open shared menu is
        // hidden and the references are cleared before the new menu is chosen.
        setOnContextMenuRequested(event -> {
            //Reset menu
            hideContextMenus();
            DbObject dbObject = getItem();
            // Empty rows and objects without a type get no menu, but any menu that was open has
            // already been closed above.
            if (dbObject == null || dbObject.getObjectType() == null) {
                return;
            }
            showContextMenu(objectView, dbObject, event.getScreenX(), event.getScreenY());
        });
    }

    @Override
    protected void updateItem(DbObject item, boolean empty) {
        // Calling super first keeps the cell's item and empty state in step, as TreeCell requires
        // of overrides.
        super.updateItem(item, empty);
        // Cells are reused for other items, so the old graphic and any running spinner are dropped
        // first. Without this, a rotate transition would keep running on an icon that is no longer
        // shown.
        setGraphic(null);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }


        // Empty rows and untyped objects show nothing: the graphic is already cleared above, and
        // the tooltip and context menu are removed.
        if (empty || item == null || item.getObjectType() == null) {
            setTooltip(null);
            setContextMenu(null);
        } else {
            // The row graphic is an HBox laid out as icon, name and comment, 5 pixels apart and
            // centred vertically. The busy path uses the same box holding only the spinner and the
            // name.
            HBox hBox = new HBox();
            hBox.getStyleClass().add("h-box");
            hBox.setSpacing(5);
            hBox.setAlignment(Pos.CENTER_LEFT);

            Text objectNameText = new Text(item.getObjectName());
            objectNameText.getStyleClass().add("object-name");

            //Status
            if (item.isObject() && !item.isStatus()) {
                // An item whose isObject() is true and whose status is false has its name filled
                // light grey. Constraints get the same grey in their own case below.
                objectNameText.setStyle("-fx-fill: #D3D3D3;");
            }

            //Loader
            if (((ObjectTreeItem) getTreeItem()).isBusy()) {
                // A busy tree item shows a refresh icon instead of its type icon. The icon turns
                // 360 degrees each second at constant speed, indefinitely.
                FontIcon loadingIcon = Icons.of(MaterialDesignR.REFRESH);
                RotateTransition rotateTransition = new RotateTransition(Duration.seconds(1), loadingIcon);
                rotateTransition.setByAngle(360);
                rotateTransition.setCycleCount(Timeline.INDEFINITE);
                rotateTransition.setInterpolator(Interpolator.LINEAR);
                rotateTransition.play();
                // The transition is stored so the next updateItem stops it. The early return skips
                // the schema id, type icon, comment text and tooltip logic below.
                loadingAnimation = rotateTransition;
                hBox.getChildren().addAll(loadingIcon, objectNameText);
                setGraphic(hBox);
                return;
            }

            // The cell's node id becomes the schema name only when that name is non-blank. A null
            // or blank schema leaves the id unchanged.
            if (item.getSchemaName() != null && !item.getSchemaName().isBlank()) {
                setId(item.getSchemaName());
            }

            FontIcon icon = null;
            // Picks the icon by object type. COLUMN, CONSTRAINT and any type without a case here
            // leave icon null, so the row shows only the name and the optional comment.
            switch (item.getObjectType()) {
                //List of objects by type
                case FOLDER:
                    //Maybe not loaded yet, so keep closed.
                    if (getTreeItem() != null && !getTreeItem().isLeaf()) {
                        // A FOLDER switches between the open and closed icon according to whether
                        // its tree item is a leaf at render time. A null tree item gets the closed
                        // icon.
                        icon = Icons.of(MaterialDesignF.FOLDER_OPEN);
                    } else {
                        icon = Icons.of(MaterialDesignF.FOLDER);
                    }
                    break;
                //Objects
                case TABLE:
                    icon = Icons.of(MaterialDesignT.TABLE);
                    break;
                case VIEW:
                    icon = Icons.of(MaterialDesignE.EYE);
                    break;
                case PROCEDURE:
                    icon = Icons.of(MaterialDesignC.CODE_BRACES);
                    break;
                case FUNCTION:
                    icon = Icons.of(MaterialDesignF.FUNCTION);
                    break;
                case TRIGGER:
                    icon = Icons.of(MaterialDesignB.BOLT);
                    break;
                case INDEX:
                    icon = Icons.of(MaterialDesignL.LINK);
                    // Only a DbTable.Index instance gets this tooltip text. Other INDEX objects
                    // get only the link icon.
                    if (item instanceof DbTable.Index i) {
                        setGraphic(null);
                        // Joins the index columns with commas and then adds the unique marker. For
                        // example, columns ID and NAME on a unique index give "ID,NAME (Unique)",
                        // and on a non-unique index give "ID,NAME " with a trailing space.
                        String tip = String.join(",", i.getColumnNames()) + " " + (i.isUnique() ? "(Unique)" : "");
                        setTooltip(new Tooltip(tip));
                    }
                    break;
                case SEQUENCE:
                    icon = Icons.of(MaterialDesignS.SORT_NUMERIC_VARIANT);
                    break;
                case COLUMN:
                    // The cast assumes every COLUMN-typed item is a DbColumn; any other class
                    // throws ClassCastException here.
                    DbColumn column = (DbColumn) item;
                    // Formats the type, length and scale, then the comment or an empty string. For
                    // example, type NUMBER, length 10, scale 2 and comment "price" give "NUMBER
                    // (10,2) price". Without a comment the text ends in a space.
                    String tip = "%s (%d,%d)".formatted(column.getTypeName(), column.getLength(), column.getScale())
                            + " " + Optional.ofNullable(column.getComment()).orElse("");
                    setTooltip(new Tooltip(tip));
                    break;
                //Constraints have no icon; disabled ones are greyed out
                case CONSTRAINT:
                    if (!item.isStatus()) {
                        objectNameText.setStyle("-fx-fill: #D3D3D3;");
                    }
                    break;
                case MATERIALIZED_VIEW:
                    icon = Icons.of(MaterialDesignW.WINDOW_RESTORE);
                    break;
                case DBMS_JOB:
                    icon = Icons.of(MaterialDesignC.CLOCK);
                    break;
                case SYNONYM:
                    icon = Icons.of(MaterialDesignD.DOMINO_MASK);
                    break;
                case PACKAGE:
                    icon = Icons.of(MaterialDesignC.CUBE);
                    break;
                case DATABASE_LINK:
                    icon = Icons.of(MaterialDesignL.LINK);
                    break;

                case TABLESPACE:
                    icon = Icons.of(MaterialDesignH.HARDDISK);
                    break;

                case DIRECTORY:
                    icon = Icons.of(MaterialDesignF.FOLDER_PLUS);
                    break;
                case EXTENSION:
                    icon = Icons.of(MaterialDesignF.FLASK);
                    break;

                case EVENT:
                    icon = Icons.of(MaterialDesignC.CALENDAR);
                    break;

                case TYPE:
                    icon = Icons.of(MaterialDesignS.SHAPE);
                    break;
                case SECRET:
                    icon = Icons.of(MaterialDesignK.KEY_VARIANT);
                    break;
            }
            // icon stays null for types without an icon, so nothing is added and the name becomes
            // the first child.
            if (icon != null) {
                hBox.getChildren().add(icon);
            }

            hBox.getChildren().add(objectNameText);

            //Check if to show comment
            if (Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.show-comments"))
                    && item.getComment() != null) {
                // This branch runs only when the prefs.objects.show-comments property parses as
                // true and the object has a comment. Boolean.parseBoolean returns false for null
                // or for anything other than "true" in any case. Line breaks are flattened so the
                // comment stays on the row's single line. CRLF is replaced first, because
                // replacing LF first would turn each CRLF into CR plus a space and then into two
                // spaces.
                String comment = item.getComment().replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
                Text commentText = new Text(comment);
                commentText.getStyleClass().add("comment");
                // The comment uses the name's font family two points smaller; for example, a
                // 13-point name gives an 11-point comment.
                commentText.setFont(Font.font(objectNameText.getFont().getFamily(), objectNameText.getFont().getSize() - 2));
                hBox.getChildren().add(commentText);
            }

            setGraphic(hBox);

            //Tooltip
            if (StringUtils.isNotBlank(item.getComment())) {
                // When the comment is not blank, the tooltip is set to the full raw comment with
                // its line breaks kept; otherwise the tooltip is cleared.
                setTooltip(new Tooltip(item.getComment()));
            } else {
                setTooltip(null);
            }
        }
    }

    /**
     * Closes whichever shared menu is open and then clears the shared references. Each menu is
     * null-checked because menus are created only on first use. The table menu also has its new
     * icon switched back off.
     */
    private void hideContextMenus() {
        if (folderMenu != null && folderMenu.isShowing()) {
            folderMenu.hide();
        }
        if (tableMenu != null && tableMenu.isShowing()) {
            tableMenu.hide();
            tableMenu.toggleNewIcon(false);
        }
        if (viewMenu != null && viewMenu.isShowing()) {
            viewMenu.hide();
        }
        if (functionMenu != null && functionMenu.isShowing()) {
            functionMenu.hide();
        }
        if (procedureMenu != null && procedureMenu.isShowing()) {
            procedureMenu.hide();
        }
        if (triggerMenu != null && triggerMenu.isShowing()) {
            triggerMenu.hide();
        }
        if (indexMenu != null && indexMenu.isShowing()) {
            indexMenu.hide();
        }
        if (columnMenu != null && columnMenu.isShowing()) {
            columnMenu.hide();
        }
        if (typeMenu != null && typeMenu.isShowing()) {
            typeMenu.hide();
        }
        if (constraintMenu != null && constraintMenu.isShowing()) {
            constraintMenu.hide();
        }
        if (sequenceMenu != null && sequenceMenu.isShowing()) {
            sequenceMenu.hide();
        }
        if (mviewMenu != null && mviewMenu.isShowing()) {
            mviewMenu.hide();
        }
        if (jobMenu != null && jobMenu.isShowing()) {
            jobMenu.hide();
        }
        if (synonymMenu != null && synonymMenu.isShowing()) {
            synonymMenu.hide();
        }
        if (packageMenu != null && packageMenu.isShowing()) {
            packageMenu.hide();
        }
        if (dblinkMenu != null && dblinkMenu.isShowing()) {
            dblinkMenu.hide();
        }
        if (dirMenu != null && dirMenu.isShowing()) {
            dirMenu.hide();
        }
        if (extensionMenu != null && extensionMenu.isShowing()) {
            extensionMenu.hide();
        }
        if (eventMenu != null && eventMenu.isShowing()) {
            eventMenu.hide();
        }
        if (secretMenu != null && secretMenu.isShowing()) {
            secretMenu.hide();
        }

        // Clearing after hiding leaves the references empty before showContextMenu fills them for
        // the new request.
        clearMenuRefs();
    }

    /**
     * Because this method is public, it can be called with any view, object and screen position,
     * not only from the right-click handler. It records the view, the tree and this cell's tree
     * item, then for each object type it either returns with no menu or builds or rebinds the
     * shared menu and shows it at x, y anchored to this cell.
     */
    public void showContextMenu(ObjectView objectView, DbObject dbObject, double x, double y) {
        // These three references must be set before any menu is shown, because the inline menus'
        // onShowing and action handlers read them instead of capturing a cell.
        objectViewRef.set(objectView);
        treeViewRef.set(getTreeView());
        treeItemRef.set(getTreeItem());

        switch (dbObject.getObjectType()) {

            //Sub-folders of an object have no context menu
            case FOLDER:
                // Folders named exactly Columns, Indexes, Constraints, Triggers, Jobs or Schedules
                // return before folderItemRef is set, so no folder menu opens for them. The
                // comparison is case-sensitive.
                if (dbObject.getObjectName().equals("Columns") || dbObject.getObjectName().equals("Indexes") || dbObject.getObjectName().equals("Constraints")
                        || dbObject.getObjectName().equals("Triggers")
                        || dbObject.getObjectName().equals("Jobs")
                        || dbObject.getObjectName().equals("Schedules")) {
                    return;
                }
                folderItemRef.set(dbObject);

                // The menu is built once. Later folder requests reuse the same two items with
                // whatever folderItemRef and treeItemRef hold when an item is clicked.
                if (folderMenu == null) {
                    MenuItem newMI = new MenuItem(ResourceBundleHolder.tr("Menu.new"));
                    newMI.setOnAction(e -> {
                        DbObject item = folderItemRef.get();
                        if (item == null) {
                            return;
                        }
                        // Maps the folder's display name back to an object type and asks the view
                        // to create an object of that type. A name with no matching type gives
                        // null, and nothing happens.
                        ObjectType objectType = ObjectType.fromTypeName(item.getObjectName());
                        if (objectType == null) {
                            return;
                        }
                        objectViewRef.get().createObject(objectType);
                    });
                    MenuItem refreshMI = new MenuItem(ResourceBundleHolder.tr("Menu.refresh"));
                    refreshMI.setOnAction(e -> {
                        TreeItem treeItem = treeItemRef.get();
                        // A refresh while the clicked tree item is still loading posts a busy tip
                        // message instead of starting a second load.
                        if (treeItem != null && ((ObjectTreeItem) treeItem).isBusy()) {
                            objectViewRef.get().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("ComponentBusy")));
                            return;
                        }
                        // The refresh target is the tree's selected item, not treeItemRef. With no
                        // selection the refresh does nothing.
                        ObjectTreeItem item = (ObjectTreeItem) treeViewRef.get().getSelectionModel().getSelectedItem();
                        if (item == null) {
                            return;
                        }
                        objectViewRef.get().loadChildObject(item);
                    });
                    folderMenu = new ContextMenu(newMI, refreshMI);
                    attachClearOnHidden(folderMenu);
                }
                folderMenu.show(this, x, y);
                break;
            case TABLE:
                // Db...Menu types take the view and this cell at construction. On later requests
                // setRefs rebinds the one shared instance to the cell that is asking now.
                if (tableMenu == null) {
                    tableMenu = new DbTableMenu(objectView, this);
                    // The attachClearOnHidden call on the next line replaces this handler, because
                    // a ContextMenu keeps one onHidden handler. hideContextMenus switches the new
                    // icon off when the next menu request comes in.
                    tableMenu.setOnHidden(e -> {
                        tableMenu.toggleNewIcon(false);
                    });
                    attachClearOnHidden(tableMenu);
                } else {
                    tableMenu.setRefs(objectView, this);
                }

                //Support shortcut
                if (MainWindow.SHORTCUT_PRESSED.get()) {
                    // When MainWindow.SHORTCUT_PRESSED is true at the moment the menu opens, the
                    // table menu shows its new icon.
                    tableMenu.toggleNewIcon(true);
                }
                tableMenu.show(this, x, y);
                break;
            case VIEW:
                if (viewMenu == null) {
                    viewMenu = new DbViewMenu(objectView, this);
                    attachClearOnHidden(viewMenu);
                    // This handler is set after attachClearOnHidden, so it is the one kept. For
                    // that reason it switches the new icon off and also clears the references
                    // itself.
                    viewMenu.setOnHidden(e -> {
                        viewMenu.toggleNewIcon(false);
                        clearMenuRefs();
                    });
                } else {
                    viewMenu.setRefs(objectView, this);
                }

                //Support shortcut
                if (MainWindow.SHORTCUT_PRESSED.get()) {
                    viewMenu.toggleNewIcon(true);
                }
                viewMenu.show(this, x, y);
                break;
            case PROCEDURE:
                // DbPackage.DbRoutine instances return with no menu. Other procedures, and
                // functions in the next case, get the shared menu.
                if (dbObject instanceof DbPackage.DbRoutine) {
                    return;
                }
                // Uses the same build-or-rebind pattern as the table menu. The menu's own actions
                // are defined in DbProcedureMenu.
                if (procedureMenu == null) {
                    procedureMenu = new DbProcedureMenu(objectView, this);
                    attachClearOnHidden(procedureMenu);
                } else {
                    procedureMenu.setRefs(objectView, this);
                }
                procedureMenu.show(this, x, y);
                break;
            case FUNCTION:
                if (dbObject instanceof DbPackage.DbRoutine) {
                    return;
                }
                if (functionMenu == null) {
                    functionMenu = new DbFunctionMenu(objectView, this);
                    attachClearOnHidden(functionMenu);
                } else {
                    functionMenu.setRefs(objectView, this);
                }
                functionMenu.show(this, x, y);
                break;
            case TRIGGER:
                if (triggerMenu == null) {
                    triggerMenu = new DbTriggerMenu(objectView, this);
                    attachClearOnHidden(triggerMenu);
                } else {
                    triggerMenu.setRefs(objectView, this);
                }
                triggerMenu.show(this, x, y);
                break;
            case INDEX:
                if (indexMenu == null) {
                    indexMenu = new DbIndexMenu(objectView, this);
                    attachClearOnHidden(indexMenu);
                } else {
                    indexMenu.setRefs(objectView, this);
                }
                indexMenu.show(this, x, y);
                break;
            case SEQUENCE:
                // Recorded before the menu is built so the definition action, which is created
                // only once, reads the sequence from the latest request.
                sequenceItemRef.set(dbObject);
                if (sequenceMenu == null) {
                    MenuItem dropSequenceMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropSequence"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropSequenceMI.setOnAction(e -> {
                        // All three references are copied into locals before the dialog is
                        // deferred. The dialog and the drops then use the values from the moment
                        // the action fired, even after a menu hide clears the shared references.
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        // Without a view or a tree there is nothing to act on. treeItem may be
                        // null because it serves only as a fallback.
                        if (ov == null || tv == null) {
                            return;
                        }
                        // Keeps every selected row whose object is a SEQUENCE and ignores other
                        // selected types. The mutable ArrayList allows the fallback add below.
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.SEQUENCE)
                                .collect(Collectors.toCollection(ArrayList::new));
                        // The right-clicked item is used only when no sequence is selected. If
                        // other sequences are selected, those are dropped and the clicked row is
                        // not added.
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        // Builds the dialog's name list: at most ten names joined by newlines,
                        // plus a "..." line when more were selected. For example, three names a, b
                        // and c give three lines; twelve names give the first ten and then "...";
                        // an empty list gives an empty string.
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        // The dialog is queued to run later on the FX thread, after the menu
                        // action has returned. showAndWait then blocks that runnable until the
                        // user answers.
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropSequence"));
                            alert.setHeaderText(null);
                            // The warning template receives the count and the name list in that
                            // order; for example, 12 and the ten-name list with its trailing
                            // "...".
                            alert.setContentText(ResourceBundleHolder.tr("DropSequenceWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            // The alert is window-modal to the view's window, so only that window
                            // is blocked while the alert is open.
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            // Closing the dialog without a button, or choosing anything other than
                            // OK, cancels every drop in the list.
                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                // Each item is dropped through the view from objectViewRef, read
                                // when the action fired.
                                ov.dropSequence(item);
                            }
                        });
                    });

                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        // Uses the sequence recorded when the menu opened and returns when no
                        // sequence is recorded.
                        DbObject t = sequenceItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    sequenceMenu = new ContextMenu(dropSequenceMI, definitionMI);
                    attachClearOnHidden(sequenceMenu);
                }
                sequenceMenu.show(this, x, y);
                break;
            case COLUMN:
                if (columnMenu == null) {
                    columnMenu = new DbColumnMenu(objectView, this);
                    attachClearOnHidden(columnMenu);
                } else {
                    columnMenu.setRefs(objectView, this);
                }

                columnMenu.show(this, x, y);
                break;
            case CONSTRAINT:
                // Recorded before anything else so that the enable and disable states below
                // reflect this constraint and not the one from the previous request.
                constraintItemRef.set(dbObject);

                if (constraintMenu == null) {

                    constraintDisableMI = new MenuItem(ResourceBundleHolder.tr("Menu.disableConstraint"));
                    // Both actions pass the right-clicked tree item from treeItemRef to the view.
                    // The tree selection is not consulted here.
                    constraintDisableMI.setOnAction(e -> objectViewRef.get().disableConstraint(treeItemRef.get()));
                    constraintEnableMI = new MenuItem(ResourceBundleHolder.tr("Menu.enableConstraint"));
                    constraintEnableMI.setOnAction(e -> objectViewRef.get().enableConstraint(treeItemRef.get()));
                    constraintMenu = new ContextMenu(constraintDisableMI, constraintEnableMI);
                    // Visibility is decided on each showing from the current view's dialect. When
                    // toggleConstraint() is false, both items are hidden and the menu has no
                    // visible items.
                    constraintMenu.setOnShowing(e -> {
                        if (!objectViewRef.get().getDialect().toggleConstraint()) {
                            constraintDisableMI.setVisible(false);
                            constraintEnableMI.setVisible(false);
                        } else {
                            constraintDisableMI.setVisible(true);
                            constraintEnableMI.setVisible(true);
                        }
                    });
                    attachClearOnHidden(constraintMenu);
                }
                // Exactly one of the two items is enabled on each request: a constraint with
                // status true offers only disable, and one with status false offers only enable.
                DbObject constraintObj = constraintItemRef.get();
                if (constraintObj != null) {
                    constraintDisableMI.setDisable(!constraintObj.isStatus());
                    constraintEnableMI.setDisable(constraintObj.isStatus());
                }
                constraintMenu.show(this, x, y);
                break;
            case MATERIALIZED_VIEW:
                // The materialized view menu has four items that are built once: query data,
                // compile, drop and definition. Each item reads mviewItemRef or the selection when
                // it is clicked.
                mviewItemRef.set(dbObject);
                if (mviewMenu == null) {

                    MenuItem queryDataMI = new MenuItem(ResourceBundleHolder.tr("Menu.queryData"));
                    queryDataMI.setOnAction(e -> {
                        DbObject t = mviewItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.QUERY_DATA, t));
                    });
                    MenuItem compileMI = new MenuItem(ResourceBundleHolder.tr("Menu.compile"));
                    compileMI.setOnAction(e -> {
                        DbObject t = mviewItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, t));
                    });
                    // Follows the same confirm-then-drop flow as the sequence menu, filtered on
                    // MATERIALIZED_VIEW, with dropMaterialView called for each confirmed item.
                    MenuItem dropTableMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropMaterialView"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropTableMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        // Support multiselect
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.MATERIALIZED_VIEW)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropMaterialView"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropMaterialViewWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                // Each item is dropped through the view from objectViewRef, read
                                // when the action fired.
                                ov.dropMaterialView(item);
                            }
                        });
                    });

                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = mviewItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    mviewMenu = new ContextMenu(queryDataMI, compileMI, dropTableMI, definitionMI);
                    // Compile is shown only when the current view's dialect reports
                    // supportCompilation(). The check runs on every showing because the shared
                    // menu is reused and objectViewRef can point at a different view on each
                    // request.
                    mviewMenu.setOnShowing(e -> {
                        compileMI.setVisible(objectViewRef.get().getDialect().supportCompilation());
                    });
                    attachClearOnHidden(mviewMenu);
                }
                mviewMenu.show(this, x, y);
                break;
            case DBMS_JOB:
                // Jobs follow the same shared-menu pattern. The drop action keeps only DBMS_JOB
                // rows, confirms with the DropJobWarning text, and then calls dropJob once per
                // item.
                jobItemRef.set(dbObject);
                if (jobMenu == null) {
                    MenuItem dropJobMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropJob"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropJobMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.DBMS_JOB)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");

                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropJob"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropJobWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropJob(item);
                            }
                        });
                    });
                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = jobItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    jobMenu = new ContextMenu(dropJobMI, definitionMI);
                    attachClearOnHidden(jobMenu);
                }
                jobMenu.show(this, x, y);
                break;
            case SYNONYM:
                // Synonyms get drop and definition items. The drop path matches the sequence menu
                // except that it keeps SYNONYM rows and calls dropSynonym.
                synonymItemRef.set(dbObject);
                if (synonymMenu == null) {
                    MenuItem dropSynonymMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropSynonym"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropSynonymMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        // Support multiselect
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.SYNONYM)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropSynonym"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropSynonymWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropSynonym(item);
                            }
                        });
                    });

                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = synonymItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    synonymMenu = new ContextMenu(dropSynonymMI, definitionMI);
                    attachClearOnHidden(synonymMenu);
                }
                synonymMenu.show(this, x, y);
                break;
            case PACKAGE:
                // The package menu offers compile, drop and definition. Compile and definition
                // read packageItemRef, and drop reads the tree selection with treeItemRef as
                // fallback.
                packageItemRef.set(dbObject);
                if (packageMenu == null) {

                    MenuItem compileMI = new MenuItem(ResourceBundleHolder.tr("Menu.compile"));
                    compileMI.setOnAction(e -> {
                        DbObject t = packageItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, t));
                    });
                    MenuItem dropPackageMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropPackage"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropPackageMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        // Support multiselect
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.PACKAGE)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropPackage"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropPackageWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropPackage(item);
                            }
                        });
                    });
                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = packageItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    packageMenu = new ContextMenu(compileMI, dropPackageMI, definitionMI);
                    // As with materialized views, compile is shown or hidden on each showing
                    // according to the current view's dialect.
                    packageMenu.setOnShowing(e -> {
                        compileMI.setVisible(objectViewRef.get().getDialect().supportCompilation());
                    });
                    attachClearOnHidden(packageMenu);
                }
                packageMenu.show(this, x, y);
                break;
            case DATABASE_LINK:
                // Database links get the same drop and definition pair. The drop action filters on
                // DATABASE_LINK and calls dropDatabaseLink for each item after a single
                // confirmation.
                dblinkItemRef.set(dbObject);
                if (dblinkMenu == null) {
                    MenuItem dropLinkMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropDatabaseLink"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropLinkMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        // Support multiselect
                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.DATABASE_LINK)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropDatabaseLink"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropDatabaseLinkWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropDatabaseLink(item);
                            }
                        });
                    });
                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = dblinkItemRef.get();
                        if (t == null) {
                            return;
                        }
                        objectViewRef.get().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    dblinkMenu = new ContextMenu(dropLinkMI, definitionMI);
                    attachClearOnHidden(dblinkMenu);
                }
                dblinkMenu.show(this, x, y);
                break;
            case EXTENSION:
                // Recorded first so that the disable states set just before showing come from this
                // extension.
                extensionItemRef.set(dbObject);
                if (extensionMenu == null) {

                    // This item is labelled as a drop. It drops every selected EXTENSION row, or
                    // the clicked row when none is selected, after the usual confirmation.
                    extensionDisableMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropExtension"));
                    extensionDisableMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.EXTENSION)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropExtension"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropExtensionWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropExtension(item);
                            }
                        });
                    });
                    extensionEnableMI = new MenuItem(ResourceBundleHolder.tr("Menu.createExtension"));
                    // Create acts only on the right-clicked tree item and does nothing when the
                    // view or item reference is empty.
                    extensionEnableMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeItem<DbObject> item = treeItemRef.get();
                        if (ov == null || item == null) {
                            return;
                        }
                        ov.createExtension(item);
                    });
                    extensionMenu = new ContextMenu(extensionDisableMI, extensionEnableMI);
                    attachClearOnHidden(extensionMenu);
                }
                // With status true only the drop item is enabled, and with status false only
                // create is enabled. A null reference leaves both states as the previous request
                // set them.
                DbObject extensionObj = extensionItemRef.get();
                if (extensionObj != null) {
                    extensionDisableMI.setDisable(!extensionObj.isStatus());
                    extensionEnableMI.setDisable(extensionObj.isStatus());
                }
                extensionMenu.show(this, x, y);
                break;
            case EVENT:
                // Events get drop and definition items. The drop action keeps only EVENT rows from
                // the selection and falls back to the clicked row.
                eventItemRef.set(dbObject);
                if (eventMenu == null) {
                    MenuItem dropEventMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropEvent"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropEventMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.EVENT)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");

                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropEvent"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropEventWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                ov.dropEvent(item);
                            }
                        });

                    });
                    MenuItem definitionMI = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
                    definitionMI.setOnAction(e -> {
                        DbObject t = eventItemRef.get();
                        // Unlike most other definition actions, this one also returns when the
                        // view reference is empty, not only when no event is recorded.
                        ObjectView ov = objectViewRef.get();
                        if (t == null || ov == null) {
                            return;
                        }
                        // Fires on the view from objectViewRef, read when the action fired.
                        ov.fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, t));
                    });
                    eventMenu = new ContextMenu(dropEventMI, definitionMI);
                    attachClearOnHidden(eventMenu);
                }
                eventMenu.show(this, x, y);
                break;
            case TYPE:
                // TYPE objects get a menu only when the view reports isTypeSupported(); otherwise
                // the method returns without showing anything.
                if (!objectView.isTypeSupported()) {
                    return;
                }
                if (typeMenu == null) {
                    typeMenu = new DbTypeMenu(objectView, this);
                    attachClearOnHidden(typeMenu);
                } else {
                    typeMenu.setRefs(objectView, this);
                }
                typeMenu.show(this, x, y);
                break;
            case SECRET:
                if (secretMenu == null) {
                    // Secrets have no per-object reference. The only item, drop, works from the
                    // tree selection filtered on SECRET, with treeItemRef as the fallback.
                    MenuItem dropSecretMI = new MenuItem(ResourceBundleHolder.tr("Menu.dropSecret"), Icons.of(MaterialDesignT.TRASH_CAN));
                    dropSecretMI.setOnAction(e -> {
                        ObjectView ov = objectViewRef.get();
                        TreeView<DbObject> tv = treeViewRef.get();
                        TreeItem<DbObject> treeItem = treeItemRef.get();

                        if (ov == null || tv == null) {
                            return;
                        }

                        final List<TreeItem<DbObject>> selected = tv.getSelectionModel().getSelectedItems().stream()
                                .filter(i -> i.getValue().getObjectType() == ObjectType.SECRET)
                                .collect(Collectors.toCollection(ArrayList::new));
                        if (selected.isEmpty() && treeItem != null) {
                            selected.add(treeItem);
                        }
                        String names = selected.stream()
                                .map(i -> i.getValue().getObjectName())
                                .limit(10)
                                .reduce((a, b) -> a + "\n" + b)
                                .map(n -> n + (selected.size() > 10 ? "\n..." : ""))
                                .orElse("");
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Menu.dropSecret"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("DropSecretWarning").formatted(selected.size(), names));
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.initOwner(ov.getScene().getWindow());
                            Optional<ButtonType> result = alert.showAndWait();

                            if (result.isEmpty() || result.get() != ButtonType.OK) {
                                return;
                            }

                            for (TreeItem<DbObject> item : selected) {
                                // Like the other drop actions, this uses the view from
                                // objectViewRef, read when the action fired.
                                ov.dropSecret(item);
                            }
                        });
                    });
                    // A one-item menu. Clearing on hide still matters because the drop action
                    // reads the view, tree and item references.
                    secretMenu = new ContextMenu(dropSecretMI);
                    attachClearOnHidden(secretMenu);
                }
                secretMenu.show(this, x, y);
                break;
        }

    }

}
