/*
 * Checks merchant transfers, each moved in two legs: money leaves withdraw_login first, then
 * reaches deposit_login. transfer seeds merchant_transfer rows with status 1, both legs at 0 and
 * the same amount on each leg; column reads a field back by serial. The first test drives the
 * whole job and captures what the manager side received. The second starts with the withdraw leg
 * done and feeds answers for the deposit leg.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.controller.MerchantTransferController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Merchant transfers: scheduleAutomaticTransferWithdraw withdraw leg, scheduleAutomaticTransferDeposit deposit leg,
 * callbackAutomaticTransferAmount callback.
 */
class MerchantTransferJobTest extends TransferTestBase {

    @Autowired
    private MerchantTransferController controller;

    private void transfer(String serial, long from, String fromPlatform, long to, String toPlatform, String amount) {
        jdbc.update("insert into merchant_transfer (serial, withdraw_login, withdraw_platform, deposit_login, "
                + "deposit_platform, withdraw_amount, deposit_amount, status, withdraw_status, deposit_status) "
                + "values (?, ?, ?, ?, ?, ?, ?, 1, 0, 0)", serial, from, fromPlatform, to, toPlatform, amount, amount);
    }

    private String column(String column, String serial) {
        return text("merchant_transfer", column, serial);
    }

    @Test
    void movesWithdrawThenDeposit() throws Exception {
        mt4(9101, 0, 0, 12.34, 5);
        mt5(9103, 500, 0, 0, 0, 0);
        transfer("MT1", 9101, "MT4", 9102, "MT5", "70");
        transfer("MT2", 9103, "MT5", 9104, "MT4", "80");
        // an unknown withdraw account rejects its own row only
        transfer("MT3", 9199, "MT4", 9102, "MT5", "90");

        // seen holds the text captured on the manager side while the drive ran, and it is checked
        // below.
        String seen = seenByManager(() -> drive("both transfers done", controller::scheduleAutomaticTransfer,
                () -> "3".equals(column("deposit_status", "MT1")) && "3".equals(column("deposit_status", "MT2"))));
        // the floating profit goes out exactly
        assertTrue(seen.contains("\"floating\":12.34,"), seen);
        for (String serial : new String[] {"MT1", "MT2"}) {
            assertEquals("3", column("withdraw_status", serial));
            assertTrue(Long.parseLong(column("withdraw_ticket", serial)) > 0);
            assertTrue(Long.parseLong(column("deposit_ticket", serial)) > 0);
        }
        // MT3 is rejected with 103 before either leg starts, leaving both legs at 0, while MT1 and
        // MT2 still finish.
        assertEquals("0", column("withdraw_status", "MT3"));
        assertEquals("0", column("deposit_status", "MT3"));
        assertEquals("2", column("status", "MT3"));
        assertEquals("103", column("approve_desc", "MT3"));
    }

    @Test
    void refusedLegsRetryOrRejectTheTransfer() throws Exception {
        transfer("MT4", 9201, "MT4", 9202, "MT4", "10");
        transfer("MT5", 9203, "MT5", 9202, "MT4", "20");
        // With the withdraw leg done and the deposit leg sent, the rows are in the state that the
        // deposit answers apply to.
        jdbc.update("update merchant_transfer set withdraw_status = 3, deposit_status = 1");

        fundsAnswer(500, "MERCHANT_TRANS_TRANSFER_INFO", "MT4", 9202, "10", null);
        // Code -1000 instead of 500 makes the difference: MT5 is rejected with 104 and its
        // withdraw_status cleared to null, while the deposit leg of MT4 goes back to 0.
        fundsAnswer(-1000, "MERCHANT_TRANS_TRANSFER_INFO", "MT5", 9202, "20", null);
        await("MT4 deposit pending", () -> "0".equals(column("deposit_status", "MT4")));
        assertEquals("1", column("status", "MT4"));
        await("MT5 rejected", () -> "2".equals(column("status", "MT5")));
        assertEquals("104", column("approve_desc", "MT5"));
        assertNull(column("withdraw_status", "MT5"));
    }
}
