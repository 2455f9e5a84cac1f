/*
 * Covers channel transfers through three stages: approval by the operation-type job, sending by
 * the schedule, and the platform's answer. transfer seeds finance_custom_transfer rows at status
 * 0, and column reads one of their columns back by serial, or null when it is unset. The first
 * test runs the stages in order through the controller and checks tickets, operate records, mails
 * and WEB_NOTICE_PUT_RECORD notices. The second starts with rows already sent and feeds refused
 * answers. AUTOMATIC_TRANSFER_CONFIG, set to 1 by the shared setup, decides whether approval
 * happens at all.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.crm.globex.controller.FinanceBalanceController;
import com.crm.globex.service.FinanceCustomTransferService;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;

import java.math.BigDecimal;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Channel (wallet) transfers: scheduleUpdateTransferOperationType approval, scheduleAutomaticTransfer send,
 * callbackAutomaticTransferAmount callback.
 */
class CustomTransferJobTest extends TransferTestBase {

    @Autowired
    private FinanceBalanceController controller;

    @Autowired
    private FinanceCustomTransferService service;

    @BeforeEach
    void clearTransfers() throws Exception {
        // Empties WEB_NOTICE_PUT_RECORD so that the two notices counted later come only from this
        // test.
        drain("WEB_NOTICE_PUT_RECORD");
    }

    private void transfer(String serial, long customId, long login, String platform, String amount) {
        // c_id is derived as customId * 10, so customer 61 gets 610, the same value passed to
        // customer(61, 610, ...) below.
        jdbc.update("insert into finance_custom_transfer (serial, custom_id, c_id, login, platform, amount, status) "
                + "values (?, ?, ?, ?, ?, ?, 0)", serial, customId, customId * 10, login, platform, amount);
    }

    private String column(String column, String serial) {
        return text("finance_custom_transfer", column, serial);
    }

    @Test
    void approvesSendsAndCompletesTransfers() throws Exception {
        mt4(6101, 0, 0, 0, 5);
        mt5(6102, 0, 0, 0, 0, 0);
        customer(61, 610, 6101, "MT4", "c61@example.com", null);
        customer(62, 620, 6102, "MT5", "c62@example.com", null);
        transfer("CT1", 61, 6101, "MT4", "100.50");
        transfer("CT2", 62, 6102, "MT5", "20");
        transfer("CT3", 61, 6199, "MT4", "5");

        config("AUTOMATIC_TRANSFER_CONFIG", "0");
        controller.scheduleOperationType();
        // With the setting at 0 the approval job leaves CT1 untouched, and its operation_type is
        // still null.
        assertNull(column("operation_type", "CT1"));

        config("AUTOMATIC_TRANSFER_CONFIG", "1");
        // As many runs as there are transfers are expected to decide all of CT1, CT2 and CT3.
        for (int i = 0; i < 3; i++) {
            controller.scheduleOperationType();
        }
        assertEquals("1", column("status", "CT1"));
        // CT2 is approved and waits at trade_status 0 for the send job.
        assertEquals("0", column("trade_status", "CT2"));
        // an unknown login is rejected and never sent; the amount goes back to the customer's balance
        assertEquals("2", column("status", "CT3"));
        assertEquals("103", column("approve_desc", "CT3"));
        assertNull(column("trade_status", "CT3"));
        // The 5 from CT3 comes back to customer 61's balance; BigDecimal.equals compares scale
        // too, so the expected value must be written as 5.00.
        assertEquals(new BigDecimal("5.00"), value(BigDecimal.class, "select balance from custom_info where id = 61"));

        drive("both transfers done", controller::schedule,
                () -> "3".equals(column("trade_status", "CT1")) && "3".equals(column("trade_status", "CT2")));
        // Only the two sent transfers hold a ticket, since CT3 was never sent.
        assertEquals(2, value(Integer.class, "select count(*) from finance_custom_transfer where ticket > '0'"));
        assertEquals(2, value(Integer.class, "select count(*) from custom_login_operate_record where type = 9"));
        assertEquals(6101L, value(Long.class, "select login from custom_login_operate_record where serial = 'CT1'"));
        await("two mails", () -> mail.getReceivedMessages().length == 2);
        MimeMessage first = mail.getReceivedMessages()[0];
        // The shared template subject Transfer to V_DEPOSIT_LOGIN_V is filled with the deposit
        // login, giving Transfer to 6101 for CT1.
        assertEquals("Transfer to 6101", first.getSubject());
        assertEquals("c61@example.com", first.getAllRecipients()[0].toString());
        assertEquals(2, drain("WEB_NOTICE_PUT_RECORD").size());

        // a repeated answer for a completed transfer changes nothing and mails nobody
        fundsAnswer(200, "TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO", "CT1", 6101, "100.50", 1L);
        // An answer that must change nothing leaves no state to await, so a fixed second passes
        // before checking that no third mail and no second CT1 record appeared.
        Thread.sleep(1000);
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals(1, value(Integer.class, "select count(*) from custom_login_operate_record where serial = 'CT1'"));
    }

    @Test
    void refusedTransfersWaitOrCompleteByThePlatformOrder() throws Exception {
        customer(63, 630, 6301, "MT4", "c63@example.com", null);
        transfer("CT4", 63, 6301, "MT4", "40");
        transfer("CT5", 63, 6301, "MT4", "60");
        // Puts both rows straight into the approved and sent state that a refused answer applies
        // to.
        jdbc.update("update finance_custom_transfer set operation_type = 1, status = 1, trade_status = 1");
        // Trade 555, with CT5 as its comment, is the platform booking that completes CT5; CT4 has
        // no trade.
        jdbc.update("insert into mt4_trades (ticket, login, cmd, profit, comment) values (555, 6301, 6, 60, 'CT5')");

        fundsAnswer(500, "TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO", "CT4", 6301, "40", null);
        fundsAnswer(500, "TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO", "CT5", 6301, "60", null);
        // refused with no booked order: back to pending for a resend
        await("CT4 pending", () -> "0".equals(column("trade_status", "CT4")));
        // refused, yet the platform booked it under the serial: done with that ticket
        await("CT5 done", () -> "3".equals(column("trade_status", "CT5")));
        assertEquals("555", column("ticket", "CT5"));
        // Going back to pending resets trade_status only, and the approval status 1 stays.
        assertEquals("1", column("status", "CT4"));

        // an answer without data names no transfer: it is only logged
        service.callbackAutomaticTransferAmount(null);
        // Passes if neither call throws.
        service.callbackAutomaticTransferAmount(noData(FinanceCallbackEntity.class));
    }
}
