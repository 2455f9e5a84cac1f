/*
 * Tests agent transfers between two trading accounts on finance_agent_transfer. Review checks the
 * withdraw side's equity. The withdraw leg is then sent, and after it completes the deposit leg.
 * Callbacks on TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO settle each leg. Completed transfers add to
 * the receiver's cumulative amount and write type-6 operate records. They also send mails, web
 * notices and one message per activity queue. Each test starts by draining the notice queues.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.controller.FinanceAgentTransferController;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Agent transfers: scheduleUpdateTransferOperationType approval, scheduleAutomaticTransferWithdraw withdraw leg,
 * scheduleAutomaticTransferDeposit deposit leg, callbackAutomaticTransferAmount callback.
 */
class AgentTransferJobTest extends TransferTestBase {

    /**
     * Queue suffixes, read with the CUSTOM_ACTIVITY_ prefix; the two ending in DEPOSIT key their
     * messages by receiving login, the six others by giving login.
     */
    private static final String[] NOTICES = {"MIDYEAR_TEN_PERCENT_GIVE_WITHDRAW", "TWO_PERCENT_GIVE_WITHDRAW",
        "NO_WORRIES_WITHDRAW", "DEPOSIT_GIVE_WITHDRAW", "LIMITED_REQUITE_END", "UCOIN_REWARD_END",
        "TWO_PERCENT_GIVE_DEPOSIT", "GIVE_DEPOSIT"};

    @Autowired
    private FinanceAgentTransferController controller;

    @BeforeEach
    void clearTransfers() throws Exception {
        drain("WEB_NOTICE_PUT_RECORD");
        for (String queue : NOTICES) {
            drain("CUSTOM_ACTIVITY_" + queue);
        }
    }

    /**
     * Custom ids come from the login: custom_id = login / 100 and the cid = login / 10, e.g. 8101
     * gives 81 and 810, matching customer(81, 810, 8101, ...). Rows start with status and
     * withdraw_status 0 and both activity flags on.
     */
    private void transfer(String serial, long from, String fromPlatform, long to, String toPlatform, String amount) {
        jdbc.update("insert into finance_agent_transfer (serial, withdraw_custom_id, withdrawcid, withdraw_login, "
                + "withdraw_platform, deposit_custom_id, depositcid, deposit_login, deposit_platform, amount, "
                + "withdraw_amount, deposit_amount, status, withdraw_status, activity_give, activity_two_percent_give, "
                + "add_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 1, 1, now())", serial, from / 100,
                from / 10, from, fromPlatform, to / 100, to / 10, to, toPlatform, amount, amount, amount);
    }

    private String column(String column, String serial) {
        return text("finance_agent_transfer", column, serial);
    }

    @Test
    void approvesAndMovesBothLegs() throws Exception {
        mt4(8101, 1000, 0, 1000, 5);
        mt4(8103, 150, 0, 50, 5);
        mt5(8102, 500, 0, 0, 0, 0);
        customer(81, 810, 8101, "MT4", "c81@example.com", null);
        customer(82, 820, 8102, "MT5", "c82@example.com", null);
        transfer("AT1", 8101, "MT4", 8102, "MT5", "100");
        transfer("AT2", 8103, "MT4", 8102, "MT5", "100");
        // Login 8199 has no account.
        transfer("AT3", 8199, "MT4", 8102, "MT5", "100");
        // AT6 runs the other way, MT5 to MT4, for 50.
        transfer("AT6", 8102, "MT5", 8101, "MT4", "50");

        // drive repeats scheduleUpdateTransfer until both transfers have both legs at 3 with
        // tickets; a null ticket fails the > '0' comparison.
        drive("AT1 and AT6 done", controller::scheduleUpdateTransfer,
                () -> value(Integer.class, "select count(*) from finance_agent_transfer where deposit_status = 3 and withdraw_status = 3"
                        + " and withdraw_ticket > '0' and deposit_ticket > '0'") == 2);
        // equity 50 (balance 150, floating -100) cannot give 100
        assertEquals("2", column("status", "AT2"));
        assertEquals("104", column("approve_desc", "AT2"));
        // the withdraw account is unknown
        assertEquals("2", column("status", "AT3"));
        assertEquals("103", column("approve_desc", "AT3"));
        // Rejected in review, so the deposit leg is never set.
        assertNull(column("deposit_status", "AT3"));

        assertEquals(new BigDecimal("100.00"), value(BigDecimal.class,
                "select cumulative_amount from custom_login where login = 8102"));
        assertEquals(8102L, value(Long.class, "select login from custom_login_operate_record where type = 6 and serial = 'AT1'"));
        // Two type-6 records, for AT1 and AT6, and none for the rejected transfers.
        assertEquals(2, value(Integer.class, "select count(*) from custom_login_operate_record"));
        // Two mails and two web notices, matching the two completed transfers.
        await("mails", () -> mail.getReceivedMessages().length == 2);
        assertEquals(2, collect("WEB_NOTICE_PUT_RECORD", 2).size());
        for (String queue : NOTICES) {
            // AT1 moves 100 from 8101 to 8102 and AT6 moves 50 from 8102 to 8101. So deposit
            // queues expect {8102: 100.00, 8101: 50.00}, and withdraw queues expect {8101: 100.00,
            // 8102: 50.00}.
            Map<Long, BigDecimal> sent = collect("CUSTOM_ACTIVITY_" + queue, 2).stream()
                    .collect(Collectors.toMap(m -> m.getLong("login"), m -> m.getBigDecimal("amount")));
            // withdraw notices name the giving login, deposit notices the receiving one
            assertEquals(queue.endsWith("DEPOSIT") ? Map.of(8102L, new BigDecimal("100.00"), 8101L, new BigDecimal("50.00"))
                    : Map.of(8101L, new BigDecimal("100.00"), 8102L, new BigDecimal("50.00")), sent, queue);
        }
    }

    @Test
    void refusedLegsRetryOrRejectTheTransfer() throws Exception {
        transfer("AT4", 8201, "MT4", 8202, "MT4", "20");
        transfer("AT5", 8203, "MT5", 8202, "MT4", "30");
        // Has no where clause, so both rows become passed, with the withdraw leg in flight and the
        // deposit pending.
        jdbc.update("update finance_agent_transfer set operation_type = 1, status = 1, withdraw_status = 1, deposit_status = 0");

        // Negative amounts answer the withdraw leg.
        fundsAnswer(500, "TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO", "AT4", 8201, "-20", null);
        fundsAnswer(-1000, "TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO", "AT5", 8203, "-30", null);
        // a refused withdraw goes back to pending for a resend
        await("AT4 pending", () -> "0".equals(column("withdraw_status", "AT4")));
        assertEquals("1", column("status", "AT4"));
        // -1000 rejects the transfer
        await("AT5 rejected", () -> "2".equals(column("status", "AT5")));
        assertNull(column("withdraw_status", "AT5"));
        assertEquals("104", column("approve_desc", "AT5"));
        // Both refusals are reported, yet no mail is sent.
        assertEquals(2, MangerErrorSendEmailComponent.errorManagerQueue.size());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void aPassedTransferWhoseWithdrawAccountIsGoneIsRejected() throws Exception {
        transfer("AT7", 8299, "MT4", 8202, "MT4", "20");
        // withdraw_status stays 0 from the insert, so this passed row is due for its withdraw leg,
        // whose login 8299 has no account; one run rejects it with "103".
        jdbc.update("update finance_agent_transfer set operation_type = 1, status = 1, deposit_status = 0");
        controller.scheduleUpdateTransfer();
        assertEquals("2", column("status", "AT7"));
        assertEquals("103", column("approve_desc", "AT7"));
    }
}
