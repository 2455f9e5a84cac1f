/*
 * Tests follow transfers through three stages: automatic review, sending to the platform and the
 * platform's callback, all on finance_follow_transfer. Review depends on the
 * AUTOMATIC_TRANSFER_CONFIG setting. Sending and callbacks run whatever that setting is, as the
 * second test shows with pre-passed rows. Each test starts from an empty table and MT4 account
 * 303511.
 */
package com.crm.globex.finance.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.FinanceFollowTransferController;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Review (scheduleUpdateTransferOperationType), send (scheduleAutomaticTransfer) and callback
 * (callbackAutomaticTransferAmount) of follow transfers (FinanceFollowTransferController).
 */
class FollowTransferJobTest extends JobTestBase {

    private static final String TABLE = "finance_follow_transfer";
    private static final String ROUTE = "TRADE_TRANS_FOLLOW_TRANSFER_INFO";

    @Autowired
    private FinanceFollowTransferController controller;

    @BeforeEach
    void rows() {
        clear(TABLE);
        mt4(303511, 100, 0, 100, 0);
    }

    /**
     * Inserts a follow transfer with custom_id 1 and amount 40.
     */
    private void row(String serial, long login, String platform, int status, Integer operationType, Integer tradeStatus) {
        jdbc.update("insert into " + TABLE + " (serial, custom_id, login, platform, amount, status, operation_type, trade_status)"
                + " values (?, 1, ?, ?, 40, ?, ?, ?)", serial, login, platform, status, operationType, tradeStatus);
    }

    @Test
    void reviewsThenSendsAndCloses() throws Exception {
        config("AUTOMATIC_TRANSFER_CONFIG", "1");
        row("FT-1", 303511, "MT4", 0, null, null);
        // Login 303998 has no account, so review rejects it.
        row("FT-2", 303998, "MT5", 0, null, null);
        // Two runs take FT-1 through review and sending; the callback then completes it
        // asynchronously.
        controller.scheduleUpdateTransfer();
        controller.scheduleUpdateTransfer();
        await("FT-1 completed", () -> DONE.equals(number(TABLE, "trade_status", "FT-1")));
        assertNotNull(text(TABLE, "ticket", "FT-1"));
        assertEquals(PASSED, number(TABLE, "status", "FT-1"));
        assertEquals("100", text(TABLE, "approve_desc", "FT-1"));
        // approve_user -1 with approve_desc "100" marks automatic approval.
        assertEquals(-1, number(TABLE, "approve_user", "FT-1"));
        // unknown trading account: rejected in review, never sent
        assertEquals(REJ, number(TABLE, "status", "FT-2"));
        assertEquals("103", text(TABLE, "approve_desc", "FT-2"));
        // Unlike finance_withdraw rejections, a rejected follow transfer still gets operation_type
        // 1.
        assertEquals(1, number(TABLE, "operation_type", "FT-2"));
        assertNull(number(TABLE, "trade_status", "FT-2"));
    }

    @Test
    void reviewIsGatedButSendingAndCallbacksAreNot() throws Exception {
        // Review is turned off for this test.
        config("AUTOMATIC_TRANSFER_CONFIG", "0");
        row("FT-3", 303511, "MT4", 0, null, null);
        // FT-4 and FT-5 start passed and in flight, as the send job leaves them.
        row("FT-4", 303511, "MT4", PASSED, 1, PROC);
        row("FT-5", 303511, "MT4", PASSED, 1, PROC);
        fundsAnswer(500, ROUTE, "FT-4", 303511, "40", 0L);
        fundsAnswer(-1000, ROUTE, "FT-5", 303511, "40", 0L);
        // -1000 rejects the transfer with "104" and clears trade_status. The 500 refusal puts FT-4
        // back to PEND. Both are reported through managerError.
        await("-1000 rejects FT-5", () -> REJ.equals(number(TABLE, "status", "FT-5")));
        assertEquals("104", text(TABLE, "approve_desc", "FT-5"));
        assertNull(number(TABLE, "trade_status", "FT-5"));
        assertTrue(managerError(ROUTE, -1000, "FT-5"));
        assertEquals(PEND, number(TABLE, "trade_status", "FT-4"));
        assertTrue(managerError(ROUTE, 500, "FT-4"));

        // One run resends FT-4 even with review off.
        controller.scheduleUpdateTransfer();
        await("FT-4 resent and completed", () -> DONE.equals(number(TABLE, "trade_status", "FT-4")));
        // automatic review is off: the applied row stays untouched
        assertNull(number(TABLE, "operation_type", "FT-3"));
        assertEquals(0, number(TABLE, "status", "FT-3"));
        // The rejected FT-5 is not resent.
        assertNull(number(TABLE, "trade_status", "FT-5"));
    }
}
