/*
 * Shows a PostgreSQL plan as verbose text beside a tree table of plan nodes. Loading the FXML with
 * this object as root and controller injects the columns, and the FXML then calls initialize,
 * which ties each column to a PgDetail getter by property name. On each call, loadExplainData puts
 * the plain text into the area and hands the node list to planTree. planTree rebuilds the parent
 * and child structure from each node's depth, using a stack of open ancestors.
 */
package com.evdero.sqlife.component.pg;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ExplainData.PgDetail;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * PostgreSQL plan: the JSON plan nodes as a tree nested by depth, and the verbose text plan.
 */
@Slf4j
public class ExplainPgView extends ExplainView {

    /**
     * Only this field gets a Lombok getter; the tree and its columns stay private.
     */
    @FXML
    @Getter
    private TextArea taExplainText;

    @FXML
    private TreeTableView<PgDetail> ttvExplainTable;

    @FXML
    private TreeTableColumn<PgDetail, String> ttcNodeType;
    @FXML
    private TreeTableColumn<PgDetail, String> ttcRelationName;
    @FXML
    private TreeTableColumn<PgDetail, String> ttcAlias;
    @FXML
    private TreeTableColumn<PgDetail, String> ttcJoinType;
    @FXML
    private TreeTableColumn<PgDetail, String> ttcParentRelationship;
    @FXML
    private TreeTableColumn<PgDetail, String> ttcHashCond;
    @FXML
    private TreeTableColumn<PgDetail, Double> ttcStartupCost;
    @FXML
    private TreeTableColumn<PgDetail, Double> ttcTotalCost;
    @FXML
    private TreeTableColumn<PgDetail, Long> ttcPlanRows;
    @FXML
    private TreeTableColumn<PgDetail, Long> ttcPlanWidth;
    @FXML
    private TreeTableColumn<PgDetail, Boolean> ttcParallelAware;
    @FXML
    private TreeTableColumn<PgDetail, Integer> ttcDepth;

    public ExplainPgView() {
        // The FXML is resolved relative to this class with the shared bundle for labels; an
        // IOException is only logged.
        var loader = new FXMLLoader(getClass().getResource("explain-pg-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Each property name must match a getter on PgDetail.
     */
    @FXML
    public void initialize() {
        ttcNodeType.setCellValueFactory(new TreeItemPropertyValueFactory<>("nodeType"));
        ttcRelationName.setCellValueFactory(new TreeItemPropertyValueFactory<>("relationName"));
        ttcAlias.setCellValueFactory(new TreeItemPropertyValueFactory<>("alias"));
        ttcJoinType.setCellValueFactory(new TreeItemPropertyValueFactory<>("joinType"));
        ttcParentRelationship.setCellValueFactory(new TreeItemPropertyValueFactory<>("parentRelationship"));
        ttcHashCond.setCellValueFactory(new TreeItemPropertyValueFactory<>("hashCond"));
        ttcStartupCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("startupCost"));
        ttcTotalCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("totalCost"));
        ttcPlanRows.setCellValueFactory(new TreeItemPropertyValueFactory<>("planRows"));
        ttcPlanWidth.setCellValueFactory(new TreeItemPropertyValueFactory<>("planWidth"));
        ttcParallelAware.setCellValueFactory(new TreeItemPropertyValueFactory<>("parallelAware"));
        ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
    }

    @Override
    public void loadExplainData(ExplainData data) {
        taExplainText.setText(data.getPlainText());
        // The previous root is replaced outright, so nothing from an earlier plan survives.
        ttvExplainTable.setRoot(planTree(data.getPgDetails()));
    }

    /**
     * Nests the nodes, listed depth-first with the root at depth 0, under the hidden root: each
     * node goes under the last node one level above it.
     */
    static TreeItem<PgDetail> planTree(List<PgDetail> details) {
        // The root holds an empty PgDetail as a placeholder value; an empty node list returns this
        // root with no children.
        TreeItem<PgDetail> root = new TreeItem<>(new PgDetail());
        root.setExpanded(true);
        List<TreeItem<PgDetail>> parents = new ArrayList<>();
        parents.add(root);
        for (PgDetail detail : details) {
            // A negative depth is raised to 0, so the node attaches under the hidden root.
            int depth = Math.max(0, detail.getDepth());
            // Entries are removed until the stack holds depth+1 items, so its last entry is the
            // node one level up. For P(0), Q(1), R(1), S(2): Q goes under P; for R, [root,P,Q]
            // shrinks to [root,P], making R a sibling of Q; S then goes under R. A node more than
            // one level deeper than the previous one still goes under the last node, since the
            // loop only removes entries.
            while (parents.size() > depth + 1) {
                parents.removeLast();
            }
            TreeItem<PgDetail> item = new TreeItem<>(detail);
            // Every node starts expanded, so the whole plan is visible at once.
            item.setExpanded(true);
            parents.getLast().getChildren().add(item);
            parents.add(item);
        }
        return root;
    }
}
