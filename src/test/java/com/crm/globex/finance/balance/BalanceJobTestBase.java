package com.crm.globex.finance.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.JobTestBase;
import com.crm.globex.controller.FinanceBalanceController;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

/** Helpers shared by the deposit, withdrawal and transfer job tests. */
abstract class BalanceJobTestBase extends JobTestBase {

    @Autowired
    protected JmsTemplate jms;

    @Autowired
    protected FinanceBalanceController controller;

    @BeforeEach
    void clearFinanceTables() {
        clear("finance_deposit", "finance_withdraw", "finance_transfer");
    }

    /** Takes every message waiting on the queue. */
    protected List<JSONObject> drain(String queue) throws Exception {
        jms.setReceiveTimeout(300);
        List<JSONObject> bodies = new ArrayList<>();
        for (Message m = jms.receive(queue); m != null; m = jms.receive(queue)) {
            bodies.add(JSON.parseObject(((TextMessage) m).getText()));
        }
        return bodies;
    }

    /** Inserts a row: column, value, column, value, ... */
    protected void insert(String table, Object... pairs) {
        StringBuilder columns = new StringBuilder();
        Object[] values = new Object[pairs.length / 2];
        for (int i = 0; i < pairs.length; i += 2) {
            columns.append(i == 0 ? "" : ", ").append(pairs[i]);
            values[i / 2] = pairs[i + 1];
        }
        jdbc.update("insert into " + table + " (" + columns + ") values (?" + ", ?".repeat(values.length - 1) + ")", values);
    }

    /** Updates the row of the serial: column, value, ... */
    protected void set(String table, String serial, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            jdbc.update("update " + table + " set " + pairs[i] + " = ? where serial = ?", pairs[i + 1], serial);
        }
    }

    /** Recipient -> subject and body of each mail received. */
    protected Map<String, String> mails() throws Exception {
        Map<String, String> mails = new HashMap<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            mails.put(m.getAllRecipients()[0].toString(), m.getSubject() + " | " + GreenMailUtil.getBody(m));
        }
        return mails;
    }

    protected void template(String code, String subject, String content) {
        jdbc.update("delete from sys_email_template where code = ?", code);
        jdbc.update("insert into sys_email_template (code, subject, content) values (?, ?, ?)", code, subject, content);
    }

    /** A customer (custom_info id = customId) owning the trading account login. */
    protected void customer(long customId, long login, String platform, String email, String country) {
        jdbc.update("insert into custom_info (id, c_id, name, email, country) values (?, ?, ?, ?, ?)", customId, customId + 1000,
                "Customer " + customId, email, country);
        jdbc.update("insert into custom_login (custom_id, login, platform, cumulative_amount, activation, valid) values (?, ?, ?, 0, 1, 1)",
                customId, login, platform);
    }

    protected void mt4Account(long login, double balance, double equity) {
        jdbc.update("insert into mt4_users (login, balance, equity, margin) values (?, ?, ?, 10)", login, balance, equity);
    }

    protected void mt5Account(long login, double balance, double floating) {
        jdbc.update("insert into mt5_users (login) values (?)", login);
        jdbc.update("insert into mt5_accounts (login, balance, equity, margin, floating) values (?, ?, ?, 10, ?)", login, balance,
                balance + floating, floating);
    }

    protected Map<String, Object> row(String table, String serial) {
        return jdbc.queryForMap("select * from " + table + " where serial = ?", serial);
    }

    protected Object col(String table, String serial, String column) {
        return row(table, serial).get(column);
    }

    /** A manager answer put on the funds callback queue, as the manager would send it. */
    protected void managerAnswer(int code, String routeType, String serial, long login, String amount) {
        jms.convertAndSend("TRADE_TRANS_INFO_CALLBACK", "{\"code\":" + code + ",\"msg\":\"refused\",\"data\":{\"serial\":\"" + serial
                + "\",\"routeType\":\"" + routeType + "\",\"login\":" + login + ",\"type\":1,\"amount\":" + amount + "}}");
    }
}
