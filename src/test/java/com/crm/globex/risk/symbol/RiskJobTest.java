package com.crm.globex.risk.symbol;

import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.rely.backend.core.entity.manager.ErrorManager;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jms.config.JmsListenerEndpointRegistry;

/** Row inserts and the manager errors the jobs of this package report. */
abstract class RiskJobTest extends JobTestBase {

    static final Integer PEND = 0;
    static final Integer PROC = 1;
    static final Integer DONE = 3;
    static final Integer FAIL = 4;

    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    static final Timestamp PAST = new Timestamp(NOW - 86_400_000L);
    static final Timestamp FUTURE = new Timestamp(NOW + 86_400_000L);

    @Autowired
    private JmsListenerEndpointRegistry listeners;

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a scheduled step with the program's listeners paused, so that the stand-in's answers are handled after
     * the step has committed, as with a real manager (and the import's 30 s delay, which the test broker drops).
     */
    void step(Step step) throws Exception {
        listeners.stop();
        try {
            step.run();
        } finally {
            listeners.start();
        }
    }

    @BeforeEach
    void clearErrors() {
        MangerErrorSendEmailComponent.errorManagerQueue.clear();
    }

    /** Inserts a row (columns comma separated) and returns its id. */
    long insert(String table, String columns, Object... values) {
        String sql = "insert into " + table + " (" + columns + ") values ("
                + String.join(",", Collections.nCopies(values.length, "?")) + ")";
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(c -> {
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps;
        }, keys);
        return keys.getKey().longValue();
    }

    Integer status(String column, String table, String serial) {
        return value(Integer.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    /** Waits for the manager error reported for the row (serial or serial_phase), the row then back in the given status. */
    ErrorManager error(String serial, String column, String table, Integer back) throws InterruptedException {
        await("error for " + serial, () -> find(serial) != null && back.equals(status(column, table, serial)));
        return find(serial);
    }

    private static ErrorManager find(String serial) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream()
                .filter(e -> e.getSerial().startsWith(serial)).findFirst().orElse(null);
    }
}
