/*
 * Shows an Oracle execution plan in two forms: the plain plan text in a text area, and the plan
 * rows as an expandable tree table. The constructor loads the FXML with this object as both root
 * and controller, which injects the annotated fields and then calls initialize to bind each column
 * to an OraDetail property. For each plan, loadExplainData fills the text area and replaces the
 * tree root with the result of planTree, which turns the flat, depth-tagged row list into parent
 * and child nodes.
 */
package com.evdero.sqlife.component.oracle;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ExplainData.OraDetail;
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
 * Oracle plan: the PLAN_TABLE rows as a tree nested by depth, and the DBMS_XPLAN text.
 */
@Slf4j
public class ExplainOraView extends ExplainView {

    /**
     * Lombok generates a public getter for this field only, so callers can reach the plan text
     * area.
     */
    @FXML
    @Getter
    private TextArea taExplainText;

    @FXML
    private TreeTableView<OraDetail> ttvExplainTable;

    @FXML
    private TreeTableColumn<OraDetail, Integer> ttcId;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcOperation;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcOptions;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcObjectOwner;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcObjectName;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcObjectType;
    @FXML
    private TreeTableColumn<OraDetail, String> ttcOptimizer;
    @FXML
    private TreeTableColumn<OraDetail, Integer> ttcCost;
    @FXML
    private TreeTableColumn<OraDetail, Integer> ttcCardinality;
    @FXML
    private TreeTableColumn<OraDetail, Long> ttcBytes;
    @FXML
    private TreeTableColumn<OraDetail, Integer> ttcDepth;

    public ExplainOraView() {
        // The FXML is found next to this class, and its labels come from the shared resource
        // bundle; a failed load is logged and not rethrown.
        var loader = new FXMLLoader(getClass().getResource("explain-ora-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Each property name must match a getter on OraDetail.
     */
    @FXML
    public void initialize() {
        ttcId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
        ttcOperation.setCellValueFactory(new TreeItemPropertyValueFactory<>("operation"));
        ttcOptions.setCellValueFactory(new TreeItemPropertyValueFactory<>("options"));
        ttcObjectOwner.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectOwner"));
        ttcObjectName.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectName"));
        ttcObjectType.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectType"));
        ttcOptimizer.setCellValueFactory(new TreeItemPropertyValueFactory<>("optimizer"));
        ttcCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("cost"));
        ttcCardinality.setCellValueFactory(new TreeItemPropertyValueFactory<>("cardinality"));
        ttcBytes.setCellValueFactory(new TreeItemPropertyValueFactory<>("bytes"));
        ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
    }

    @Override
    public void loadExplainData(ExplainData data) {
        taExplainText.setText(data.getPlainText());
        // Each call builds a fresh tree and swaps it in, so rows from an earlier plan do not
        // remain.
        ttvExplainTable.setRoot(planTree(data.getOraDetails()));
    }

    /**
     * Nests the rows, listed depth-first with the statement at depth 0, under the hidden root: each
     * node goes under the last node one level above it.
     */
    static TreeItem<OraDetail> planTree(List<OraDetail> details) {
        TreeItem<OraDetail> root = new TreeItem<>(new OraDetail());
        root.setExpanded(true);
        List<TreeItem<OraDetail>> parents = new ArrayList<>();
        parents.add(root);
        for (OraDetail detail : details) {
            // A negative depth counts as 0, so that row goes straight under the hidden root.
            int depth = Math.max(0, detail.getDepth());
            // parents holds the open path, with the root at index 0 and the node at depth k at
            // index k+1. Cutting it to depth+1 entries leaves the right parent last. For depths
            // 0,1,2,1 as A,B,C,D: A goes under the root, B under A, C under B, then [root,A,B,C]
            // is cut to [root,A], so D goes under A beside B.
            while (parents.size() > depth + 1) {
                parents.removeLast();
            }
            TreeItem<OraDetail> item = new TreeItem<>(detail);
            item.setExpanded(true);
            parents.getLast().getChildren().add(item);
            parents.add(item);
        }
        return root;
    }
}
