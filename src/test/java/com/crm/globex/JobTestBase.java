package com.crm.globex;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jms.core.JmsTemplate;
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

    /** Manager statuses of a row: pending, processing, completed, failed. */
    protected static final Integer PEND = Constants.MANAGER_PENDING_STATUS, PROC = Constants.MANAGER_PROCESSING_STATUS,
            DONE = Constants.MANAGER_COMPLETED_STATUS, FAIL = Constants.MANAGER_FAIL_STATUS;

    /** Approval statuses of a row: passed, rejected. */
    protected static final Integer PASSED = Constants.PASSED_STATUS, REJ = Constants.REJECTED_STATUS;

    @RegisterExtension
    protected static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(Integer.getInteger("test.smtp.port", 3026), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private static ManagerStandIn manager;

    @MockBean
    private TaskScheduler taskScheduler;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected JmsTemplate jmsTemplate;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ConnectionFactory connectionFactory;

    /** A step of a test, such as a scheduled method. */
    protected interface Step {
        void run() throws Exception;
    }

    @BeforeEach
    void startManager() throws Exception {
        if (manager == null) {
            manager = new ManagerStandIn(connectionFactory);
            manager.start();
        }
    }

    @BeforeEach
    void clearManagerErrors() {
        MangerErrorSendEmailComponent.errorManagerQueue.clear();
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

    /** Runs the step until the condition holds (up to 20 s). */
    protected void drive(String what, Step step, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(200);
        }
        fail("timed out waiting for " + what);
    }

    /** A single value of a query, or null. */
    protected <T> T value(Class<T> type, String sql, Object... args) {
        return jdbc.query(sql, rs -> rs.next() ? rs.getObject(1, type) : null, args);
    }

    /** The row of the table with the serial. */
    protected Map<String, Object> row(String table, String serial) {
        return jdbc.queryForMap("select * from " + table + " where serial = ?", serial);
    }

    /** A column of the row with the serial, as a number. */
    protected Integer number(String table, String column, String serial) {
        return value(Integer.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    /** A column of the row with the serial, as text. */
    protected String text(String table, String column, String serial) {
        return value(String.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    /** Inserts a row (columns comma separated) and returns its generated id, or 0 where the table makes none. */
    protected long insert(String table, String columns, Object... values) {
        String sql = "insert into " + table + " (" + columns + ") values ("
                + String.join(",", Collections.nCopies(values.length, "?")) + ")";
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(c -> {
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++) {
                StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, values[i]);
            }
            return ps;
        }, keys);
        return keys.getKey() == null ? 0 : keys.getKey().longValue();
    }

    /** An MT4 account on the platform (mt4_users); its floating is equity - balance - credit. */
    protected void mt4(long login, double balance, double credit, double equity, double margin) {
        jdbc.update("delete from mt4_users where login = ?", login);
        jdbc.update("insert into mt4_users (login, balance, credit, equity, margin) values (?, ?, ?, ?, ?)",
                login, balance, credit, equity, margin);
    }

    /** An MT5 account on the platform (mt5_users and mt5_accounts). */
    protected void mt5(long login, double balance, double credit, double equity, double margin, double floating) {
        jdbc.update("delete from mt5_users where login = ?", login);
        jdbc.update("delete from mt5_accounts where login = ?", login);
        jdbc.update("insert into mt5_users (login) values (?)", login);
        jdbc.update("insert into mt5_accounts (login, balance, credit, equity, margin, floating) values (?, ?, ?, ?, ?, ?)",
                login, balance, credit, equity, margin, floating);
    }

    /** A customer (custom_info) holding a valid, active trading login (custom_login) with nothing deposited yet. */
    protected void customer(long customId, long cId, long login, String platform, String email, String country) {
        jdbc.update("insert into custom_info (id, c_id, name, email, country) values (?, ?, ?, ?, ?)", customId, cId,
                "Customer " + customId, email, country);
        jdbc.update("insert into custom_login (custom_id, c_id, login, platform, cumulative_amount, activation, valid, login_status) "
                + "values (?, ?, ?, ?, 0, 1, 1, 3)", customId, cId, login, platform);
    }

    /** A mail template, in place of any of the same code. */
    protected void template(String code, String subject, String content) {
        jdbc.update("delete from sys_email_template where code = ?", code);
        jdbc.update("insert into sys_email_template (code, subject, content) values (?, ?, ?)", code, subject, content);
    }

    /** A manager answer with a failure code and no data, parsed as the listeners parse one. */
    protected static <T> T noData(Class<T> type) {
        return JSON.parseObject("{\"code\":500,\"msg\":\"x\"}", type);
    }

    /** Answers as the manager would, on a callback queue. */
    protected void answer(String queue, int code, String data) {
        jmsTemplate.convertAndSend(queue, "{\"code\":" + code + ",\"msg\":\"x\",\"data\":" + data + "}");
    }

    /** The manager's answer to a funds request, as it arrives on TRADE_TRANS_INFO_CALLBACK. */
    protected void fundsAnswer(int code, String routeType, String serial, long login, String amount, Long order) {
        answer("TRADE_TRANS_INFO_CALLBACK", code, "{\"serial\":\"" + serial + "\",\"routeType\":\"" + routeType + "\",\"login\":"
                + login + ",\"type\":1,\"amount\":" + amount + ",\"order\":" + order + "}");
    }

    /** Takes every message waiting on the queue. */
    protected List<JSONObject> drain(String queue) throws JMSException {
        jmsTemplate.setReceiveTimeout(500);
        List<JSONObject> bodies = new ArrayList<>();
        for (Message m = jmsTemplate.receive(queue); m != null; m = jmsTemplate.receive(queue)) {
            bodies.add(JSON.parseObject(((TextMessage) m).getText()));
        }
        return bodies;
    }

    /** Waits (up to 20 s) for n messages on the queue and returns all that came. */
    protected List<JSONObject> collect(String queue, int n) throws JMSException {
        List<JSONObject> bodies = new ArrayList<>();
        for (int i = 0; i < 40 && bodies.size() < n; i++) {
            bodies.addAll(drain(queue));
        }
        return bodies;
    }

    /** The next text on a queue, or null after 10 s. */
    protected String receive(String queue) throws JMSException {
        jmsTemplate.setReceiveTimeout(10000);
        TextMessage message = (TextMessage) jmsTemplate.receive(queue);
        return message == null ? null : message.getText();
    }

    /** Runs the step; returns what was printed meanwhile, among it the requests the manager stand-in got. */
    protected String seenByManager(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                seen.write(b);
                out.write(b);
            }
        }, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    /** The first manager error queued for the error mail for the serial (or a phase of it, serial_start), or null. */
    protected ErrorManager managerError(String serial) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream()
                .filter(e -> serial.equals(e.getSerial()) || e.getSerial() != null && e.getSerial().startsWith(serial + "_"))
                .findFirst().orElse(null);
    }

    /** Whether a manager error of this type and code was queued for the error mail for the serial. */
    protected boolean managerError(String type, int code, String serial) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream().anyMatch(e -> type.equals(e.getType())
                && Integer.valueOf(code).equals(e.getErrorCode()) && serial.equals(e.getSerial()));
    }
}
