/*
 * Tests transfers between two accounts, which are first approved and then booked as a withdraw leg
 * followed by a deposit leg. The first test sets up one transfer that passes, one that fails the
 * funds check and one from an unknown account. It runs approval with the switch empty and then on,
 * and then runs two schedules, one per leg. It checks tickets, cumulative amount, operate record,
 * customer mail, deposit-limit mail, web notice and activity queues. The second test feeds manager
 * answers directly: a -1000 refusal rejects the transfer, another refusal puts the leg back to
 * pending, and a deposit leg waits while its withdraw leg is in flight.
 */
package com.crm.globex.finance.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Transfer approval (scheduleUpdateTransferOperationType, funds check), withdraw leg (scheduleAutomaticTransferWithdraw),
 * deposit leg (scheduleAutomaticTransferDeposit) and their callback (callbackAutomaticTransferAmount).
 */
class FinanceTransferJobTest extends BalanceJobTestBase {

    /**
     * Each queue must get exactly one message naming the withdraw login 7201 after the booked
     * transfer. They are drained before the run for that reason.
     */
    private static final List<String> ACTIVITY_QUEUES = List.of("CUSTOM_ACTIVITY_MIDYEAR_TEN_PERCENT_GIVE_WITHDRAW",
            "CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_WITHDRAW", "CUSTOM_ACTIVITY_NO_WORRIES_WITHDRAW", "CUSTOM_ACTIVITY_DEPOSIT_GIVE_WITHDRAW",
            "CUSTOM_ACTIVITY_LIMITED_REQUITE_END", "CUSTOM_ACTIVITY_UCOIN_REWARD_END");

    /**
     * All transfers belong to customer 72 (c_id 1072) in USD, with the same amount on both legs
     * and status 0 and withdraw_status 0. The extra pairs override these through set.
     */
    private void transfer(String serial, long from, String fromPlatform, long to, String toPlatform, String amount, Object... more) {
        insert("finance_transfer", "serial, custom_id, c_id, withdraw_login, withdraw_platform, deposit_login, deposit_platform, amount, "
                + "withdraw_amount, deposit_amount, deposit_currency, withdraw_currency, status, withdraw_status", serial, 72, 1072, from,
                fromPlatform, to, toPlatform, amount, amount, amount, "USD", "USD", 0, 0);
        set("finance_transfer", serial, more);
    }

    private Integer status(String serial, String column) {
        return number("finance_transfer", column, serial);
    }

    @Test
    void approvesTransfersAndBooksBothLegs() throws Exception {
        clear("mt4_users", "mt5_users", "mt5_accounts", "mt5_deals", "custom_info", "custom_login",
                "custom_login_operate_record");
        template("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN", "Transfer EN", "from V_WITHDRAW_LOGIN_V to V_DEPOSIT_LOGIN_V amount V_AMOUNT_V");
        template("FINANCE_DEPOSIT_LIMIT_NOTICE_NAME", "Limit", "V_LOGIN_V V_AMOUNT_V");
        config("FINANCE_DEPOSIT_LIMIT_EMAIL_NOTICE", "risk@f1.test");
        // A limit of 500 against the 600 booked below makes the deposit leg trigger the limit
        // mail.
        config("FINANCE_DEPOSIT_LIMIT_NOTICE", "500");
        customer(72, 1072, 7202, "MT5", "c72@f1.test", "GB");
        mt4(7201, 1000, 0, 1000, 10);
        // deposits of 600 booked on the target account today reach the limit of 500
        insert("mt5_deals", "deal, login, action, time, profit", 1, 7202, 2, new java.util.Date(), 600);
        transfer("T-OK", 7201, "MT4", 7202, "MT5", "200");
        // T-SHORT is the transfer meant to fail the funds check.
        transfer("T-SHORT", 7201, "MT4", 7202, "MT5", "1000.5");
        // Login 7299 has no seeded account, and the transfer is refused with 103.
        transfer("T-UNKNOWN", 7299, "MT4", 7202, "MT5", "10");
        for (String queue : ACTIVITY_QUEUES) {
            drain(queue);
        }
        drain("WEB_NOTICE_PUT_RECORD");

        // With an empty setting, an approval run leaves operation_type null.
        config("AUTOMATIC_TRANSFER_CONFIG", "");
        controller.scheduleOperationType();
        assertNull(status("T-OK", "operation_type"));

        config("AUTOMATIC_TRANSFER_CONFIG", "1");
        for (int i = 0; i < 3; i++) {
            controller.scheduleOperationType();
        }
        assertEquals(List.of(1, 1, 0, 0, "100"), Arrays.asList(status("T-OK", "status"), status("T-OK", "operation_type"),
                status("T-OK", "deposit_status"), status("T-OK", "withdraw_status"), text("finance_transfer", "approve_desc", "T-OK")));
        // T-SHORT is refused with 104 yet has operation_type 1, so the automatic run recorded the
        // decision.
        assertEquals(List.of(2, 1, "104"), Arrays.asList(status("T-SHORT", "status"), status("T-SHORT", "operation_type"),
                text("finance_transfer", "approve_desc", "T-SHORT")));
        assertEquals(List.of(2, "103"), Arrays.asList(status("T-UNKNOWN", "status"),
                text("finance_transfer", "approve_desc", "T-UNKNOWN")));

        // The first run sends only the withdraw leg. The deposit leg goes out once withdraw_status
        // is 3, so a second run follows the wait.
        controller.schedule();
        await("withdraw leg done", () -> Integer.valueOf(3).equals(status("T-OK", "withdraw_status")));
        controller.schedule();
        await("deposit leg done", () -> Integer.valueOf(3).equals(status("T-OK", "deposit_status")));
        Map<String, Object> row = row("finance_transfer", "T-OK");
        assertNotNull(row.get("withdraw_ticket"));
        assertNotNull(row.get("deposit_ticket"));
        // The 200 booked on 7202 gives cumulative_amount 200.00.
        assertEquals(new BigDecimal("200.00"), value(BigDecimal.class, "select cumulative_amount from custom_login where login = 7202"));

        Map<String, Object> record = row("custom_login_operate_record", "T-OK");
        // The operate record is type 4 on the target login, and its note names the source login.
        assertEquals(List.of(4, 7202L, "MT5"), Arrays.asList(record.get("type"), record.get("login"), record.get("platform")));
        assertTrue(((String) record.get("note")).contains("7201"));

        await("mails", () -> mail.getReceivedMessages().length >= 2);
        Map<String, String> mails = mails();
        assertTrue(mails.get("c72@f1.test").matches("Transfer EN \\| from 7201 to 7202 amount 200.00\\s*"), mails.toString());
        // The limit mail reports the 600 already booked today on 7202.
        assertTrue(mails.get("risk@f1.test").matches("Limit \\| 7202 600.00\\s*"), mails.toString());
        assertEquals(1072L, drain("WEB_NOTICE_PUT_RECORD").get(0).getLong("cId"));
        for (String queue : ACTIVITY_QUEUES) {
            assertEquals(List.of(7201L), drain(queue).stream().map(m -> m.getLong("login")).toList(), queue);
        }
    }

    @Test
    void managerRefusalsRejectOrRetryTransfers() throws Exception {
        // the deposit leg goes out only after the withdraw leg is done
        transfer("T-WAITING", 7208, "MT4", 7209, "MT5", "80", "status", 1, "operation_type", 1, "withdraw_status", 1, "deposit_status", 0);
        controller.schedule();
        transfer("T-REFUSED", 7203, "MT4", 7204, "MT5", "50", "status", 1, "operation_type", 1, "withdraw_status", 1);
        transfer("T-REFUSED-MT5", 7205, "MT5", 7204, "MT4", "50", "status", 1, "operation_type", 1, "withdraw_status", 1);
        transfer("T-FAILED", 7206, "MT4", 7207, "MT5", "60", "status", 1, "operation_type", 1, "withdraw_status", 3, "deposit_status", 1);

        // A -1000 answer on the withdraw leg rejects the whole transfer with status 2 and 104 and
        // clears withdraw_status, on either source platform.
        fundsAnswer(-1000, "TRADE_TRANS_TRANSFER_INFO", "T-REFUSED", 7203, "-50", null);
        fundsAnswer(-1000, "TRADE_TRANS_TRANSFER_INFO", "T-REFUSED-MT5", 7205, "-50", null);
        // Code 500 on T-FAILED's deposit leg only resets deposit_status to 0. The transfer stays
        // at status 1 and the finished withdraw leg stays at 3.
        fundsAnswer(500, "TRADE_TRANS_TRANSFER_INFO", "T-FAILED", 7207, "60", null);
        for (String serial : List.of("T-REFUSED", "T-REFUSED-MT5")) {
            await(serial + " rejected", () -> Integer.valueOf(2).equals(status(serial, "status")));
            assertNull(status(serial, "withdraw_status"));
            assertEquals("104", text("finance_transfer", "approve_desc", serial));
        }
        // any other refusal puts the leg back for another try
        await("failed deposit leg pending", () -> Integer.valueOf(0).equals(status("T-FAILED", "deposit_status")));
        assertEquals(List.of(1, 3), Arrays.asList(status("T-FAILED", "status"), status("T-FAILED", "withdraw_status")));
        // T-WAITING is unchanged: deposit leg still 0 and withdraw leg still 1.
        assertEquals(List.of(0, 1), Arrays.asList(status("T-WAITING", "deposit_status"), status("T-WAITING", "withdraw_status")));
    }
}
