/*
 * Tests the withdrawal pipeline against the database and message queue. Rows put into
 * finance_withdraw go through the review job, which approves or rejects each by the trading
 * account's funds. Approved rows are then paid out by the send job. Manager answers fed through
 * fundsAnswer settle rows already sent. Replies to the requesting side go to the queue named in
 * each row's callback_mq and are read back by serial. Each test drains that queue first, so
 * messages from earlier runs do not reach its assertions.
 */
package com.crm.globex.finance.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Withdrawal approval (scheduleUpdateWithdrawOperationType, funds check), sending (scheduleAutomaticWithdraw) and
 * booking of approved withdrawals (callbackAutomaticAmount).
 */
class FinanceWithdrawJobTest extends BalanceJobTestBase {

    /**
     * Queue that the test withdrawals name as callback_mq; answers() reads replies from it.
     */
    private static final String DONE_QUEUE = "F1_WITHDRAW_DONE";

    /**
     * Inserts a withdrawal whose amount and withdraw_amount are equal, with custom_id 71 and
     * pay_type BANK_REMIT fixed.
     */
    private void withdrawal(String serial, long login, String platform, String amount, int status, Integer withdrawStatus,
                            String callbackMq) {
        // operation_type is 1 only for status 1 and null otherwise, so a status-1 row looks
        // already reviewed while a status-0 row waits for review.
        insert("finance_withdraw", "serial, login, platform, custom_id, amount, withdraw_amount, status, operation_type, withdraw_status, "
                + "callback_mq, pay_type", serial, login, platform, 71, amount, amount, status, status == 1 ? 1 : null, withdrawStatus,
                callbackMq, "BANK_REMIT");
    }

    private Map<String, JSONObject> answers() throws Exception {
        // Collectors.toMap throws on a duplicate key, so two replies for one serial fail the test
        // instead of one hiding the other.
        return drain(DONE_QUEUE).stream().collect(Collectors.toMap(b -> b.getString("serial"), b -> b));
    }

    @Test
    void approvesWithdrawalsTheAccountCanPayAndSendsThem() throws Exception {
        // Clears all account tables so accounts left by other tests cannot change the funds
        // checks.
        clear("mt4_users", "mt5_users", "mt5_accounts");
        drain(DONE_QUEUE);
        // balance 500, floating -120: 380 can be paid out
        mt4(7101, 500, 0, 380, 10);
        mt5(7102, 1000, 0, 1000, 10, 0);
        withdrawal("W-MT4", 7101, "MT4", "300", 0, null, DONE_QUEUE);
        withdrawal("W-SHORT", 7101, "MT4", "400", 0, null, DONE_QUEUE);
        withdrawal("W-UNKNOWN", 7199, "MT4", "10", 0, null, DONE_QUEUE);
        withdrawal("W-MT5-ALL", 7102, "MT5", "1000", 0, null, DONE_QUEUE);
        // No callback_mq, so this rejection puts nothing on the queue; that is why only two
        // serials come back below.
        withdrawal("W-SHORT-QUIET", 7102, "MT5", "1000.01", 0, null, null);

        // With the setting "0", a review run leaves pending rows at status 0.
        config("AUTOMATIC_WITHDRAW_CONFIG", "0");
        controller.scheduleOperationType();
        assertEquals(0, number("finance_withdraw", "status", "W-MT4"));

        config("AUTOMATIC_WITHDRAW_CONFIG", "1");
        // Five review runs, one per inserted row.
        for (int i = 0; i < 5; i++) {
            controller.scheduleOperationType();
        }
        for (String serial : List.of("W-MT4", "W-MT5-ALL")) {
            Map<String, Object> row = row("finance_withdraw", serial);
            // Approved rows: status 1, operation_type 1, withdraw_status 0 (waiting to be sent),
            // approve_user -1 and approve_desc "100". W-MT5-ALL asks exactly the 1000 available,
            // so equal funds pass.
            assertEquals(List.of(1, 1, 0, -1L, "100"), Arrays.asList(row.get("status"), row.get("operation_type"),
                    row.get("withdraw_status"), row.get("approve_user"), row.get("approve_desc")), serial);
        }
        // Rejections are status 2 with "104" when funds fall short (400 against 380, 1000.01
        // against 1000) and "103" for login 7199, which has no account.
        Map.of("W-SHORT", "104", "W-SHORT-QUIET", "104", "W-UNKNOWN", "103").forEach((serial, desc) -> assertEquals(List.of(2, desc),
                Arrays.asList(number("finance_withdraw", "status", serial), text("finance_withdraw", "approve_desc", serial)), serial));
        // A rejected row gets no operation_type.
        assertNull(number("finance_withdraw", "operation_type", "W-SHORT"));
        Map<String, JSONObject> answers = answers();
        assertEquals(List.of("W-SHORT", "W-UNKNOWN"), answers.keySet().stream().sorted().toList());
        assertEquals(2, answers.get("W-SHORT").getIntValue("status"));

        // Two send runs, one per approved row.
        controller.schedule();
        controller.schedule();
        for (String serial : List.of("W-MT4", "W-MT5-ALL")) {
            // Payout completes asynchronously, so withdraw_status is polled until it reaches 3.
            await(serial + " paid out", () -> Integer.valueOf(3).equals(number("finance_withdraw", "withdraw_status", serial)));
            assertNotNull(text("finance_withdraw", "withdraw_ticket", serial));
            assertEquals(List.of(1, 0), Arrays.asList(number("finance_withdraw", "status", serial),
                    number("finance_withdraw", "callback_status", serial)));
            // Each paid withdrawal leaves exactly one type-2 operate record under its serial.
            assertEquals(1, value(Integer.class, "select count(*) from custom_login_operate_record where type = 2 and serial = ?", serial));
        }
    }

    @Test
    void managerRefusalsRejectOrRetryWithdrawals() throws Exception {
        drain(DONE_QUEUE);
        // Rows start as the send job leaves them (status 1, withdraw_status 1), so manager answers
        // can be fed directly without running any job.
        withdrawal("W-REFUSED", 7103, "MT4", "50", 1, 1, DONE_QUEUE);
        withdrawal("W-FAILED", 7104, "MT5", "60", 1, 1, DONE_QUEUE);
        withdrawal("W-REFUSED-MT5", 7105, "MT5", "70", 1, 1, DONE_QUEUE);

        // Code -1000 is the refusal that rejects; 500 stands for any other refusal.
        fundsAnswer(-1000, "TRADE_TRANS_INFO", "W-REFUSED", 7103, "-50", null);
        fundsAnswer(500, "TRADE_TRANS_INFO", "W-FAILED", 7104, "-60", null);
        fundsAnswer(-1000, "TRADE_TRANS_INFO", "W-REFUSED-MT5", 7105, "-70", null);
        for (String serial : List.of("W-REFUSED", "W-REFUSED-MT5")) {
            // -1000 is handled the same on MT4 and MT5: status 2, withdraw_status reset to 0,
            // approve_desc "104".
            await(serial + " rejected", () -> Integer.valueOf(2).equals(number("finance_withdraw", "status", serial)));
            assertEquals(List.of(0, "104"), Arrays.asList(number("finance_withdraw", "withdraw_status", serial),
                    text("finance_withdraw", "approve_desc", serial)));
        }
        // any other refusal puts the withdrawal back for another try
        await("failed withdrawal pending", () -> Integer.valueOf(0).equals(number("finance_withdraw", "withdraw_status", "W-FAILED")));
        assertEquals(1, number("finance_withdraw", "status", "W-FAILED"));
        // A retried withdrawal stores no ticket.
        assertNull(text("finance_withdraw", "withdraw_ticket", "W-FAILED"));
        Map<String, JSONObject> answers = answers();
        // Only the rejected withdrawals reply on the queue; the retried one sends nothing yet.
        assertEquals(List.of("W-REFUSED", "W-REFUSED-MT5"), answers.keySet().stream().sorted().toList());
    }
}
