package com.evdero.sqlife.component.mysql;

import com.evdero.sqlife.component.mariadb.ExplainMariaDBView;

/**
 * Explain view of a MySQL connection: MySQL's plan rows have the same shape as MariaDB's, so the
 * MariaDB view and its FXML serve both.
 */
public class ExplainMySQLView extends ExplainMariaDBView {
}
