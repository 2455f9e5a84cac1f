/*
 * Tests agent-to-agent transfers, which move money in two legs recorded on one
 * finance_synonym_transfer row. The withdraw leg takes money from one account and the deposit leg
 * puts it into MT5 account 303522. Review checks the funds on the withdraw side and is gated by
 * AUTOMATIC_TRANSFER_CONFIG. A scheduled run sends whichever leg is due. The tests wait for each
 * leg's callback before the next run, because a deposit goes out only after its withdraw leg is
 * done. Callbacks tell the legs apart by the sign of the answered amount.
 */
package com.crm.globex.finance.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.FinanceSynonymTransferController;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Review (scheduleUpdateTransferOperationType), withdraw leg (scheduleAutomaticTransferWithdraw), deposit leg
 * (scheduleAutomaticTransferDeposit) and callback (callbackAutomaticTransferAmount) of agent-to-agent transfers
 * (FinanceSynonymTransferController): the deposit leg goes only after the withdraw leg completed.
 */
class SynonymTransferJobTest extends JobTestBase {

    private static final String TABLE = "finance_synonym_transfer";
    private static final String ROUTE = "TRADE_TRANS_SYNONYM_TRANSFER_INFO";

    @Autowired
    private FinanceSynonymTransferController controller;

    @BeforeEach
    void accounts() {
        clear(TABLE);
        // Withdraw-side account with enough equity for some transfers, plus an empty receiving
        // account.
        mt4(303521, 1000, 0, 1050, 10);
        mt5(303522, 0, 0, 0, 0, 0);
    }

    /**
     * The deposit side is fixed to 303522 on MT5, and amount fills all three amount columns.
     * operation_type is null only for status 0, so status-0 rows wait for review and others count
     * as reviewed.
     */
    private void row(String serial, long withdrawLogin, String withdrawPlatform, String amount, int status,
                     Integer withdrawStatus, Integer depositStatus, String withdrawTicket) {
        jdbc.update("insert into " + TABLE + " (serial, withdraw_login, withdraw_platform, deposit_login, deposit_platform,"
                + " amount, withdraw_amount, deposit_amount, status, operation_type, withdraw_status, deposit_status,"
                + " withdraw_ticket) values (?, ?, ?, 303522, 'MT5', ?, ?, ?, ?, ?, ?, ?, ?)", serial, withdrawLogin,
                withdrawPlatform, amount, amount, amount, status, status == 0 ? null : 1, withdrawStatus, depositStatus,
                withdrawTicket);
    }

    private Integer num(String serial, String column) {
        return number(TABLE, column, serial);
    }

    @Test
    void reviewsByFundsThenMovesBothLegs() throws Exception {
        config("AUTOMATIC_TRANSFER_CONFIG", "1");
        // balance 1000 + floating 50 covers 1040 but not 1060
        row("SY-1", 303521, "MT4", "1040", 0, PEND, null, null);
        // 1060 is above the 1050 available, so review rejects it with "104".
        row("SY-2", 303521, "MT4", "1060", 0, PEND, null, null);
        // Login 303997 has no account, so review rejects it with "103".
        row("SY-3", 303997, "MT5", "10", 0, PEND, null, null);
        // First run reviews and sends the withdraw leg; the deposit run must wait until that leg's
        // callback has set it to DONE.
        controller.scheduleUpdateTransfer();
        await("withdraw leg completed", () -> DONE.equals(num("SY-1", "withdraw_status")));
        controller.scheduleUpdateTransfer();
        await("deposit leg completed", () -> DONE.equals(num("SY-1", "deposit_status")));
        controller.scheduleUpdateTransfer();
        assertEquals(PASSED, num("SY-1", "status"));
        assertNotNull(text(TABLE, "deposit_ticket", "SY-1"));
        // The two legs book separately and get different tickets.
        assertNotEquals(text(TABLE, "withdraw_ticket", "SY-1"), text(TABLE, "deposit_ticket", "SY-1"));
        assertEquals(REJ, num("SY-2", "status"));
        assertEquals("104", text(TABLE, "approve_desc", "SY-2"));
        assertEquals(REJ, num("SY-3", "status"));
        assertEquals("103", text(TABLE, "approve_desc", "SY-3"));
        // A review rejection leaves the withdraw leg as inserted and never sets a deposit leg.
        assertEquals(PEND, num("SY-2", "withdraw_status"));
        assertNull(num("SY-3", "deposit_status"));
    }

    @Test
    void failedAnswersResetTheirLegOrRejectTheTransfer() throws Exception {
        // A non-numeric setting keeps review off, so only rows already passed move.
        config("AUTOMATIC_TRANSFER_CONFIG", "x");
        // SY-4 and SY-6 have their withdraw leg in flight; SY-5's withdraw leg is done (ticket
        // 777) and its deposit leg is in flight; SY-7 awaits review.
        row("SY-4", 303521, "MT4", "30", PASSED, PROC, PEND, null);
        row("SY-5", 303521, "MT4", "30", PASSED, DONE, PROC, "777");
        row("SY-6", 303521, "MT4", "30", PASSED, PROC, PEND, null);
        row("SY-7", 303521, "MT4", "30", 0, PEND, null, null);
        // Negative amounts from the withdraw login answer the withdraw leg; SY-5's positive amount
        // from 303522 answers its deposit leg.
        fundsAnswer(500, ROUTE, "SY-4", 303521, "-30", 0L);
        fundsAnswer(500, ROUTE, "SY-5", 303522, "30", 0L);
        fundsAnswer(-1000, ROUTE, "SY-6", 303521, "-30", 0L);
        await("-1000 rejects SY-6", () -> REJ.equals(num("SY-6", "status")));
        assertEquals("104", text(TABLE, "approve_desc", "SY-6"));
        // -1000 clears withdraw_status and rejects the whole transfer.
        assertNull(num("SY-6", "withdraw_status"));
        assertTrue(managerError(ROUTE, -1000, "SY-6"));
        // the sign of the answered amount names the leg
        assertEquals(PEND, num("SY-4", "withdraw_status"));
        assertEquals(PEND, num("SY-4", "deposit_status"));
        assertEquals(PEND, num("SY-5", "deposit_status"));
        assertEquals(DONE, num("SY-5", "withdraw_status"));

        // The first run resends SY-4's withdraw leg; later runs send both pending deposits once
        // SY-4's withdraw is done.
        controller.scheduleUpdateTransfer();
        await("SY-4 withdrawn", () -> DONE.equals(num("SY-4", "withdraw_status")));
        controller.scheduleUpdateTransfer();
        controller.scheduleUpdateTransfer();
        await("both deposited", () -> DONE.equals(num("SY-4", "deposit_status"))
                && DONE.equals(num("SY-5", "deposit_status")));
        // Resending the deposit leg leaves the ticket of the finished withdraw leg unchanged.
        assertEquals("777", text(TABLE, "withdraw_ticket", "SY-5"));
        // the rejected transfer never sends its deposit; a non-numeric setting reviews nothing
        assertEquals(PEND, num("SY-6", "deposit_status"));
        assertNull(text(TABLE, "deposit_ticket", "SY-6"));
        assertNull(num("SY-7", "operation_type"));
    }
}
