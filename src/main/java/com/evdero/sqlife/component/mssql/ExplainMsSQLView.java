/*
 * Shows an explain result as raw plan text in a text area and as a tree table of operators nested
 * by depth. Building the view loads its FXML with this object as root and controller, so the
 * annotated fields are injected before initialize binds each column to a row property.
 * loadExplainData then fills both controls, rebuilding the tree each time. It keeps a stack of
 * open ancestors, in which entry k is the parent for rows of depth k.
 */
package com.evdero.sqlife.component.mssql;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ExplainData.MsSQLDetail;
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

@Slf4j
public class ExplainMsSQLView extends ExplainView {

	@FXML
	@Getter
	private TextArea taExplainText;

	@FXML
	private TreeTableView<MsSQLDetail> ttvExplainTable;

	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcPhysicalOp;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcLogicalOp;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcArgument;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcDefinedValues;
	@FXML
	private TreeTableColumn<MsSQLDetail,Double> ttcEstimateRows;
	@FXML
	private TreeTableColumn<MsSQLDetail,Double> ttcEstimateCPU;
	@FXML
	private TreeTableColumn<MsSQLDetail,Double> ttcEstimateIO;
	@FXML
	private TreeTableColumn<MsSQLDetail,Double> ttcTotalSubtreeCost;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcOutputList;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcWarnings;
	@FXML
	private TreeTableColumn<MsSQLDetail,String> ttcType;
	@FXML
	private TreeTableColumn<MsSQLDetail,Boolean> ttcParallel;
	@FXML
	private TreeTableColumn<MsSQLDetail,Double> ttcEstimateExecutions;
	@FXML
	private TreeTableColumn<MsSQLDetail,Integer> ttcDepth;

	public ExplainMsSQLView () {
		// getClass() resolves the FXML next to the runtime class. Its localised strings come from
		// the shared resource bundle.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("explain-mssql-view.fxml"), ResourceBundleHolder.bundle);
		loader.setRoot(this);
		loader.setController(this);

		try {
			// Loading injects the annotated fields and then calls initialize. An IOException is
			// only logged, so construction still completes.
			loader.load();
		}catch (IOException e) {
			log.error("Load FXML failed", e);
		}
	}

	@FXML
	public void initialize () {
		// Each factory looks up the named property on the row inside the tree item, so the strings
		// must match accessors on MsSQLDetail.
		ttcPhysicalOp.setCellValueFactory(new TreeItemPropertyValueFactory<>("physicalOp"));
		ttcLogicalOp.setCellValueFactory(new TreeItemPropertyValueFactory<>("logicalOp"));
		ttcArgument.setCellValueFactory(new TreeItemPropertyValueFactory<>("argument"));
		ttcDefinedValues.setCellValueFactory(new TreeItemPropertyValueFactory<>("definedValues"));
		ttcEstimateRows.setCellValueFactory(new TreeItemPropertyValueFactory<>("estimateRows"));
		ttcEstimateCPU.setCellValueFactory(new TreeItemPropertyValueFactory<>("estimateCPU"));
		ttcEstimateIO.setCellValueFactory(new TreeItemPropertyValueFactory<>("estimateIO"));
		ttcTotalSubtreeCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("totalSubtreeCost"));
		ttcOutputList.setCellValueFactory(new TreeItemPropertyValueFactory<>("outputList"));
		ttcWarnings.setCellValueFactory(new TreeItemPropertyValueFactory<>("warnings"));
		ttcType.setCellValueFactory(new TreeItemPropertyValueFactory<>("type"));
		ttcParallel.setCellValueFactory(new TreeItemPropertyValueFactory<>("parallel"));
		ttcEstimateExecutions.setCellValueFactory(new TreeItemPropertyValueFactory<>("estimateExecutions"));
		ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
	}

	@Override
	public void loadExplainData(ExplainData data) {
		taExplainText.setText(data.getPlainText());

		// The root holds an empty detail and is the parent of the depth-0 operators. Replacing it
		// clears any tree from an earlier call, and an empty detail list leaves only this root.
		TreeItem<MsSQLDetail> root = new TreeItem<>(new MsSQLDetail());
		root.setExpanded(true);
		ttvExplainTable.setRoot(root);
		// Stack of ancestors, indexed by depth, used to nest rows by their depth value
		List<TreeItem<MsSQLDetail>> parents = new ArrayList<>();
		parents.add(root);

		for (var mssqlDetail : data.getMssqlDetails()) {
			int depth = mssqlDetail.getDepth();
			// The root counts as depth -1, so pops stop once the stack holds depth plus one
			// entries. With [root, A, B] and depth 0, two pops leave [root], and the operator
			// becomes top-level.
			while (depth < parents.size() - 1)
				parents.removeLast();

			TreeItem<MsSQLDetail> child = new TreeItem<>(mssqlDetail);
			child.setExpanded(true);
			// After the pops, the last entry is the nearest open ancestor one level up, or the
			// deepest open one if the depth jumps by more than one.
			parents.getLast().getChildren().add(child);

			// An operator is pushed when its depth is at least the stack size minus one, which
			// always holds after the pops, so any operator can take children. With stack
			// [root, A] and depth 2, it is pushed, giving three entries.
			if (depth >= parents.size() - 1)
				parents.add(child);
		}
	}
}
