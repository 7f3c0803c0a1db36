package com.evdero.web.controller;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Weights of the columns a user picks on one table. Each use adds one to the picked column.
 * Columns untouched for 90 days lose half their weight, and once the table's total passes a cap
 * every weight is halved, so old habits fade and columns that fall to zero are forgotten.
 */
final class FreqColumnUtil {
    /** Total weight of one table above which all weights are halved. */
    static final int MAX_TOTAL = 200;
    /**
     * 90 × 86,400,000 = 7,776,000,000 ms, which is beyond int range, hence the long literal.
     */
    private static final long STALE_MILLIS = 90L * 24 * 60 * 60 * 1000;

    record FreqColumnState(String columnName, int weight, Timestamp lastTime) {
    }

    private FreqColumnUtil() {
    }

    /**
     * New weights after {@code columnName} was used at {@code now}, in the order of the stored
     * entries with a new column last.
     */
    static Map<String, Integer> rebalance(List<FreqColumnState> entries, String columnName, Timestamp now) {
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (FreqColumnState entry : entries) {
            if (entry.columnName() != null) {
                // Negative stored weights count as zero. An entry with no lastTime never decays; a
                // stale 7 becomes 3.
                int weight = Math.max(entry.weight(), 0);
                if (entry.lastTime() != null && now.getTime() - entry.lastTime().getTime() > STALE_MILLIS) {
                    weight /= 2;
                }
                // Duplicate rows for one column are summed into a single entry.
                weights.merge(entry.columnName(), weight, Integer::sum);
            }
        }
        weights.merge(Objects.requireNonNull(columnName), 1, Integer::sum);
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        // For example, 120, 80 and a new column at 1 total 201 and become 60, 40 and 1. A weight
        // halved to 0 stays in the map.
        if (total > MAX_TOTAL) {
            // The column just used keeps at least one point, so it is never dropped by its own use.
            weights.replaceAll((column, weight) -> column.equals(columnName) ? Math.max(1, weight / 2) : weight / 2);
        }
        return weights;
    }
}
