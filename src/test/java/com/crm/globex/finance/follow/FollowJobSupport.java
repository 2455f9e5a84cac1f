package com.crm.globex.finance.follow;

import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

/** Platform accounts, manager answers and row reads shared by the follow/transfer job tests. */
abstract class FollowJobSupport extends JobTestBase {

    static final int PEND = 0, PROC = 1, DONE = 3, FAIL = 4, PASSED = 1, REJ = 2;

    @Autowired
    JmsTemplate jmsTemplate;

    /** An MT4 account: floating = equity - balance. */
    void mt4(long login, double balance, double equity, double margin) {
        jdbc.update("delete from mt4_users where login = ?", login);
        jdbc.update("insert into mt4_users (login, balance, equity, margin) values (?, ?, ?, ?)", login, balance, equity, margin);
    }

    void mt5(long login, double balance, double floating) {
        jdbc.update("delete from mt5_users where login = ?", login);
        jdbc.update("delete from mt5_accounts where login = ?", login);
        jdbc.update("insert into mt5_users (login) values (?)", login);
        jdbc.update("insert into mt5_accounts (login, balance, floating) values (?, ?, ?)", login, balance, floating);
    }

    Integer num(String table, String column, String serial) {
        return value(Integer.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    String text(String table, String column, String serial) {
        return value(String.class, "select " + column + " from " + table + " where serial = ?", serial);
    }

    /** The manager's answer to a funds request, as it arrives on TRADE_TRANS_INFO_CALLBACK. */
    void answer(int code, String routeType, String serial, long login, String amount) {
        jmsTemplate.convertAndSend("TRADE_TRANS_INFO_CALLBACK", "{\"code\":" + code + ",\"msg\":\"x\",\"data\":{\"serial\":\""
                + serial + "\",\"routeType\":\"" + routeType + "\",\"login\":" + login + ",\"type\":1,\"amount\":"
                + new BigDecimal(amount) + ",\"order\":0}}");
    }

    /** Whether a manager error was queued for this serial and code. */
    boolean managerError(String serial, int code) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream()
                .anyMatch(e -> serial.equals(e.getSerial()) && Integer.valueOf(code).equals(e.getErrorCode()));
    }
}
