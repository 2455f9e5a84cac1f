package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.JobTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

/** Platform accounts, customers and queues shared by the transfer job tests. */
abstract class TransferTestBase extends JobTestBase {

    @Autowired
    protected JmsTemplate jmsTemplate;

    /** The rows of all jobs that these controllers run (FinanceBalanceController also runs FinanceBalanceService's). */
    @BeforeEach
    @AfterEach
    void clearRows() {
        clear("finance_custom_transfer", "finance_balance", "finance_agent_transfer", "merchant_transfer",
                "finance_deposit_give", "agent_balance_transfer", "finance_deposit", "finance_withdraw", "finance_transfer");
    }

    @BeforeEach
    void clearAccounts() throws Exception {
        clear("finance_rate", "mt4_users", "mt4_trades", "mt5_users", "mt5_accounts", "mt5_deals", "custom_login",
                "custom_info", "custom_login_operate_record", "sys_email_template");
        jdbc.update("insert into sys_email_template (code, subject, content) values "
                + "('CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN', 'Transfer to V_DEPOSIT_LOGIN_V', 'V_DEPOSIT_AMOUNT_V')");
        config("AUTOMATIC_TRANSFER_CONFIG", "1");
    }

    protected void mt4(long login, double balance, double equity) {
        jdbc.update("insert into mt4_users (login, balance, equity, margin) values (?, ?, ?, 5)", login, balance, equity);
    }

    protected void mt5(long login, double balance, double floating) {
        jdbc.update("insert into mt5_users (login) values (?)", login);
        jdbc.update("insert into mt5_accounts (login, balance, floating) values (?, ?, ?)", login, balance, floating);
    }

    /** A customer (custom_info) with a mail address and the trading login (custom_login) that is his. */
    protected void customer(long id, long login, String platform) {
        jdbc.update("insert into custom_info (id, c_id, email, name, balance) values (?, ?, ?, 'Ann', 10)", id, id * 10,
                "c" + id + "@example.com");
        jdbc.update("insert into custom_login (custom_id, c_id, login, platform, cumulative_amount) values (?, ?, ?, ?, 0)",
                id, id * 10, login, platform);
    }

    /** What the manager answers for a trade request. */
    protected void callback(String routeType, int code, String serial, long login, String amount, Long order) {
        jmsTemplate.convertAndSend("TRADE_TRANS_INFO_CALLBACK", String.format("{\"code\":%d,\"data\":{\"routeType\":\"%s\","
                + "\"serial\":\"%s\",\"login\":%d,\"amount\":%s,\"type\":1,\"order\":%s}}", code, routeType, serial,
                login, amount, order));
    }

    /** All messages waiting on the queue. */
    protected List<JSONObject> messages(String queue) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        jmsTemplate.setReceiveTimeout(500);
        TextMessage message;
        while ((message = (TextMessage) jmsTemplate.receive(queue)) != null) {
            list.add(JSON.parseObject(message.getText()));
        }
        return list;
    }

    /** Waits (up to 20 s) for n messages on the queue and returns all that came. */
    protected List<JSONObject> collect(String queue, int n) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < 40 && list.size() < n; i++) {
            list.addAll(messages(queue));
        }
        return list;
    }

    /** Runs the scheduled step until the condition holds (up to 20 s). */
    protected void drive(String what, ThrowingRunnable step, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(200);
        }
        fail("timed out waiting for " + what);
    }

    protected Integer integer(String sql, Object... args) {
        return value(Integer.class, sql, args);
    }

    /** A column of the row with the serial, as text. */
    protected String column(String table, String column, String serial) {
        return value(String.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
