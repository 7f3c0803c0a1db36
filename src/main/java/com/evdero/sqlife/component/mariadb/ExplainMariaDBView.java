/*
 * Shows an explain result twice: the plain plan text in a text area and the plan rows in a tree
 * table, nested by each row's depth. The constructor loads the FXML with this object as root and
 * controller, which injects the annotated fields and runs initialize to bind the columns. Only
 * after that can loadExplainData fill both controls.
 */
package com.evdero.sqlife.component.mariadb;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ExplainData.MySQLDetail;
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
public class ExplainMariaDBView extends ExplainView {

	/**
	 * Lombok adds a public getter, so other code can reach this text area.
	 */
	@FXML
	@Getter
	private TextArea taExplainText;

	@FXML
	private TreeTableView<MySQLDetail> ttvExplainTable;

	@FXML
	private TreeTableColumn<MySQLDetail,Long> ttcId;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcTable;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcPartitions;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcType;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcPossibleKeys;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcKey;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcKeyLen;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcRef;
	@FXML
	private TreeTableColumn<MySQLDetail,Long> ttcRows;
	@FXML
	private TreeTableColumn<MySQLDetail,Double> ttcFiltered;
	@FXML
	private TreeTableColumn<MySQLDetail,String> ttcExtra;
	@FXML
	private TreeTableColumn<MySQLDetail,Integer> ttcDepth;

	public ExplainMariaDBView () {
		// The FXML is resolved next to this class, and its localised strings come from the shared
		// resource bundle.
		var loader = new FXMLLoader(ExplainMariaDBView.class.getResource("explain-mariadb-view.fxml"), ResourceBundleHolder.bundle);
		loader.setRoot(this);
		loader.setController(this);

		try {
			// An IOException here is only logged, so the constructor still returns.
			loader.load();
		}catch (IOException e) {
			log.error("Load FXML failed", e);
		}
	}

	@FXML
	public void initialize () {
		// Each factory reads the named property from the row a tree item holds, so these names
		// must match accessors on MySQLDetail.
		ttcId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
		ttcTable.setCellValueFactory(new TreeItemPropertyValueFactory<>("table"));
		ttcPartitions.setCellValueFactory(new TreeItemPropertyValueFactory<>("partitions"));
		ttcType.setCellValueFactory(new TreeItemPropertyValueFactory<>("type"));
		ttcPossibleKeys.setCellValueFactory(new TreeItemPropertyValueFactory<>("possibleKeys"));
		ttcKey.setCellValueFactory(new TreeItemPropertyValueFactory<>("key"));
		ttcKeyLen.setCellValueFactory(new TreeItemPropertyValueFactory<>("keyLen"));
		ttcRef.setCellValueFactory(new TreeItemPropertyValueFactory<>("ref"));
		ttcRows.setCellValueFactory(new TreeItemPropertyValueFactory<>("rows"));
		ttcFiltered.setCellValueFactory(new TreeItemPropertyValueFactory<>("filtered"));
		ttcExtra.setCellValueFactory(new TreeItemPropertyValueFactory<>("extra"));
		ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
	}

	@Override
	public void loadExplainData(ExplainData data) {
		taExplainText.setText(data.getPlainText());

		// Setting a new root replaces whatever an earlier call showed. With no detail rows the
		// tree holds only this empty root.
		TreeItem<MySQLDetail> root = new TreeItem<>(new MySQLDetail());
		root.setExpanded(true);
		ttvExplainTable.setRoot(root);
		// Stack of ancestors, indexed by depth, used to nest rows by their depth value
		List<TreeItem<MySQLDetail>> parents = new ArrayList<>();
		parents.add(root);

		for (var mysqlDetail : data.getMysqlDetails()) {
			// Depth 0 and depth 1 rows both go straight under the root, because the pop loop never
			// goes below one entry.
			int depth = mysqlDetail.getDepth();
			// This pops entries until the stack holds at most depth entries, but never below the
			// root. For example, with 4 entries and depth 1, three are removed, leaving 1.
			while (Math.max(depth, 1) < parents.size())
				parents.removeLast();

			TreeItem<MySQLDetail> child = new TreeItem<>(mysqlDetail);
			child.setExpanded(true);
			parents.getLast().getChildren().add(child);

			// A row is pushed only when its depth reaches the stack size, so depth 0 rows never
			// take children. For depths 1, 2, 1: A is pushed, giving [root, A]. B goes under A and
			// is pushed. The last row pops back to [root], is added there and is pushed.
			if (depth >= parents.size())
				parents.add(child);
		}
	}
}
