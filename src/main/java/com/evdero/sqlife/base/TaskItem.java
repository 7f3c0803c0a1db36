/*
 * Contract for a background task that is started, stopped and polled for progress and state.
 */
package com.evdero.sqlife.base;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.DesktopApp;

import java.io.Serializable;

public interface TaskItem extends Serializable {
    void start();

    void stop();

    double progress();

    String digest();

    boolean isInRun();

    boolean isCompleted();

    boolean isCancelled();

    DbCfg getDbCfg();

    /**
     * Returns null to mean valid, including when the task has no DbCfg; otherwise a localized
     * message naming the missing database.
     */
    default String validate() {
        DbCfg dbCfg = getDbCfg();
        if(dbCfg == null) return null;
        if(!DesktopApp.dbManager.isExist(dbCfg)) {
            return ResourceBundleHolder.tr("DbCfgNotExist").formatted(dbCfg.getDbName());
        }
        return null;
    }
}
