package com.crm.globex.risk.symbol;

import com.crm.globex.JobTestBase;
import com.crm.rely.backend.core.entity.manager.ErrorManager;

import java.sql.Timestamp;

/** Times and the manager errors the jobs of this package report. */
abstract class RiskJobTest extends JobTestBase {

    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    static final Timestamp PAST = new Timestamp(NOW - 86_400_000L);
    static final Timestamp FUTURE = new Timestamp(NOW + 86_400_000L);

    /** Waits for the manager error reported for the row (serial or serial_phase), the row then back in the given status. */
    ErrorManager error(String serial, String column, String table, Integer back) throws InterruptedException {
        await("error for " + serial, () -> managerError(serial) != null && back.equals(number(table, column, serial)));
        return managerError(serial);
    }
}
