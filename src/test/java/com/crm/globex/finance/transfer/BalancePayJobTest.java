/*
 * Runs the balance-payment job against the database and the PAY_DONE queue, and checks both the
 * rows and the answers sent back to the caller. pay seeds finance_balance rows at trade_status 0
 * whose callback queue is PAY_DONE. The first test drives the controller's schedule, while the
 * second feeds platform answers straight in to reach the refused-answer path. Outcomes are read
 * per serial through column and from the PAY_DONE messages, which clearPayments empties before
 * each test so that message counts start from zero.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.crm.globex.controller.FinanceBalanceController;
import com.crm.globex.service.FinanceBalancePayService;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Balance payments: scheduleAutomatic send (through FinanceBalanceController.schedule), callbackAutomaticAmount. */
class BalancePayJobTest extends TransferTestBase {

    @Autowired
    private FinanceBalanceController controller;

    @Autowired
    private FinanceBalancePayService service;

    @BeforeEach
    void clearPayments() throws Exception {
        // Drops messages an earlier test left on PAY_DONE, which would otherwise break the sizes
        // asserted below.
        drain("PAY_DONE");
    }

    private void pay(String serial, long login, String platform, String amount) {
        jdbc.update("insert into finance_balance (serial, login, platform, amount, trade_status, callback_mq) "
                + "values (?, ?, ?, ?, 0, 'PAY_DONE')", serial, login, platform, amount);
    }

    private String column(String column, String serial) {
        return text("finance_balance", column, serial);
    }

    @Test
    void paysAndAnswersTheCaller() throws Exception {
        mt4(7101, 10, 0, 10, 5);
        mt5(7102, 10, 0, 0, 0, 0);
        pay("BP1", 7101, "MT4", "30");
        // No account is set up for 7199, so BP2 is the payment that fails.
        pay("BP2", 7199, "MT4", "40");
        pay("BP3", 7102, "MT5", "50");

        // BP2 is left out of the condition because it settles at trade_status 4, not 3.
        drive("payments settled", controller::schedule,
                () -> "3".equals(column("trade_status", "BP1")) && "3".equals(column("trade_status", "BP3")));
        // an unknown login fails at once, and the caller hears of the failure
        assertEquals("4", column("trade_status", "BP2"));
        assertEquals("103", column("err_note", "BP2"));
        // The answers are keyed by serial; Collectors.toMap throws on a duplicate key, so a
        // payment answered twice fails here.
        Map<String, JSONObject> answers = collect("PAY_DONE", 3).stream()
                .collect(Collectors.toMap(a -> a.getString("serial"), a -> a));
        assertEquals(3, answers.size());
        assertEquals(4, answers.get("BP2").getIntValue("tradeStatus"));
        assertEquals("103", answers.get("BP2").getString("errNote"));
        assertEquals(3, answers.get("BP1").getIntValue("tradeStatus"));
        assertEquals(column("ticket", "BP1"), answers.get("BP1").getString("ticket"));
    }

    @Test
    void refusedPaymentsWaitOrCompleteByThePlatformOrder() throws Exception {
        pay("BP4", 7201, "MT5", "15");
        pay("BP5", 7201, "MT5", "25");
        jdbc.update("update finance_balance set trade_status = 1");
        // Deal 777 carries BP5 as its comment, which is the booking under the serial that lets BP5
        // complete although refused; BP4 has no such deal.
        jdbc.update("insert into mt5_deals (deal, login, action, time, profit, comment) values (777, 7201, 2, now(), 25, 'BP5')");

        fundsAnswer(500, "TRADE_TRANS_BALANCE_INFO", "BP4", 7201, "15", null);
        fundsAnswer(500, "TRADE_TRANS_BALANCE_INFO", "BP5", 7201, "25", null);
        await("BP4 pending", () -> "0".equals(column("trade_status", "BP4")));
        await("BP5 done", () -> "3".equals(column("trade_status", "BP5")));
        assertEquals("777", column("ticket", "BP5"));
        // Only the completed BP5 is reported; BP4, sent back to pending, gets no answer.
        List<JSONObject> sent = drain("PAY_DONE");
        assertEquals(1, sent.size());
        assertEquals("BP5", sent.get(0).getString("serial"));

        // an answer without data names no payment: it is only logged
        service.callbackAutomaticAmount(null);
        // Passes if neither call throws.
        service.callbackAutomaticAmount(noData(FinanceCallbackEntity.class));
    }
}
