package com.crm.globex.finance.balance;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.FinanceBalanceController;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/** Helpers shared by the deposit, withdrawal and transfer job tests. */
abstract class BalanceJobTestBase extends JobTestBase {

    @Autowired
    protected FinanceBalanceController controller;

    @BeforeEach
    void clearFinanceTables() {
        clear("finance_deposit", "finance_withdraw", "finance_transfer");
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
}
