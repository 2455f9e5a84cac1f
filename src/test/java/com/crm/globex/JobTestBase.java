package com.crm.globex;

import static org.junit.jupiter.api.Assertions.fail;

import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.function.BooleanSupplier;
import javax.jms.ConnectionFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;

import stubs.ManagerStandIn;

/**
 * The program as it starts, against MariaDB and Redis, with an embedded broker (no scheduler, so delayed
 * sends arrive at once), GreenMail as SMTP and the manager stand-in answering. Scheduling is off: each test
 * runs the scheduled method itself, then waits for the callback to finish the row.
 */
@SpringBootTest(properties = {"spring.activemq.broker-url=vm://test?broker.persistent=false&broker.useJmx=false",
        "spring.mail.port=${test.smtp.port:3026}"})
public abstract class JobTestBase {

    @RegisterExtension
    protected static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(Integer.getInteger("test.smtp.port", 3026), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private static ManagerStandIn manager;

    @MockBean
    private TaskScheduler taskScheduler;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ConnectionFactory connectionFactory;

    @BeforeEach
    void startManager() throws Exception {
        if (manager == null) {
            manager = new ManagerStandIn(connectionFactory);
            manager.start();
        }
    }

    /** Clears the given tables. */
    protected void clear(String... tables) {
        for (String table : tables) {
            jdbc.update("delete from " + table);
        }
    }

    /** Sets a sys_config value (database and cache). */
    protected void config(String code, String value) throws Exception {
        jdbc.update("delete from sys_config where code = ?", code);
        SysConfigTable table = new SysConfigTable();
        table.setCode(code);
        table.setValue(value);
        sysConfigService.save(table);
    }

    /** Waits up to 20 s for the condition. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** A single value of a query, or null. */
    protected <T> T value(Class<T> type, String sql, Object... args) {
        return jdbc.query(sql, rs -> rs.next() ? rs.getObject(1, type) : null, args);
    }
}
