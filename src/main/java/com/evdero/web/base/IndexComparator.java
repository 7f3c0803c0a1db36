/*
 * Orders table indexes with primary indexes first, then constraint-backed ones, then unique ones,
 * and sorts each tier by index name.
 */
package com.evdero.web.base;

import com.evdero.common.dto.DbTable;

import java.util.Comparator;

public class IndexComparator implements Comparator<DbTable.Index> {

    @Override
    public int compare(DbTable.Index a, DbTable.Index b) {
        if (a.isPrimaryIndex() && !b.isPrimaryIndex()) {
            return -1;
        }
        if (!a.isPrimaryIndex() && b.isPrimaryIndex()) {
            return 1;
        }
        if (a.isConstraint() && !b.isConstraint()) {
            return -1;
        }
        if (!a.isConstraint() && b.isConstraint()) {
            return 1;
        }
        if (a.isUnique() && !b.isUnique()) {
            return -1;
        }
        if (!a.isUnique() && b.isUnique()) {
            return 1;
        }
        return a.getIndexName().compareTo(b.getIndexName());
    }

}
