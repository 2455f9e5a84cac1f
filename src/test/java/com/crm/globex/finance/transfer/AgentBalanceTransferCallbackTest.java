/*
 * Tests agent balance transfers on MT4 through the deposit job and the callback that books the
 * manager's answer. Completing a transfer sets deposit_status "3" and stores the ticket. It also
 * adds to the receiver's cumulative amount in custom_login, writes a type-5 operate record and
 * sends an activity gift message. Refusals return the row to pending and are reported on the
 * static error queue.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.controller.AgentBalanceTransferController;
import com.crm.globex.service.AgentBalanceTransferService;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * scheduleAutomaticDeposit sends a passed agent balance transfer for deposit; callbackAutomaticAmount takes the
 * manager's answer (TRADE_TRANS_AGENT_TRANSFER_INFO, here also set up as scheduleAutomaticDeposit leaves the rows:
 * passed, deposit processing).
 */
class AgentBalanceTransferCallbackTest extends TransferTestBase {

    @Autowired
    private AgentBalanceTransferController controller;

    @Autowired
    private AgentBalanceTransferService service;

    /**
     * Inserts a passed transfer of 60 with the deposit in flight; activity_give is on and
     * activity_two_percent_give off.
     */
    private void transfer(String serial, long to) {
        jdbc.update("insert into agent_balance_transfer (serial, `to`, platform, amount, deposit_amount, status, "
                + "deposit_status, activity_give, activity_two_percent_give, add_time) "
                + "values (?, ?, 'MT4', 60, 60, 1, 1, 1, 0, now())", serial, to);
    }

    private String column(String column, String serial) {
        return text("agent_balance_transfer", column, serial);
    }

    @Test
    void sendsPassedTransfersForDeposit() throws Exception {
        drain("CUSTOM_ACTIVITY_GIVE_DEPOSIT");
        customer(96, 960, 9601, "MT4", "c96@example.com", null);
        transfer("AB0", 9601);
        // Has no where clause, so every row in the table is set to 60.10 and deposit pending (0),
        // ready for the deposit job.
        jdbc.update("update agent_balance_transfer set amount = 60.10, deposit_amount = 60.10, deposit_status = 0");
        controller.scheduleAutomaticDeposit();
        await("AB0 done", () -> "3".equals(column("deposit_status", "AB0")));
        // the gift is for the exact amount
        assertEquals(new BigDecimal("60.10"), collect("CUSTOM_ACTIVITY_GIVE_DEPOSIT", 1).get(0).getBigDecimal("amount"));

        // an answer without data names no transfer: it is only logged
        service.callbackAutomaticAmount(null);
        // noData builds an answer entity that carries no data.
        service.callbackAutomaticAmount(noData(FinanceCallbackEntity.class));
    }

    @Test
    void completesRetriesOrKeepsTransfers() throws Exception {
        drain("CUSTOM_ACTIVITY_GIVE_DEPOSIT");
        // Drained so the later check that no two-percent gift is sent sees only this test's
        // messages.
        drain("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_DEPOSIT");
        customer(97, 970, 9701, "MT4", "c97@example.com", null);
        transfer("AB1", 9701);
        transfer("AB2", 9701);
        // the receiving login is not in custom_login: the cumulative amount cannot be kept, nothing is stored
        transfer("AB3", 9799);

        // AB3 and AB1 are answered 200 with a ticket; AB2 gets the 500 refusal with no ticket.
        fundsAnswer(200, "TRADE_TRANS_AGENT_TRANSFER_INFO", "AB3", 9799, "60", 4241L);
        fundsAnswer(500, "TRADE_TRANS_AGENT_TRANSFER_INFO", "AB2", 9701, "60", null);
        fundsAnswer(200, "TRADE_TRANS_AGENT_TRANSFER_INFO", "AB1", 9701, "60", 4242L);
        await("AB1 done", () -> "3".equals(column("deposit_status", "AB1")));
        assertEquals("4242", column("deposit_ticket", "AB1"));
        // One 60 deposit gives a cumulative amount of 60.00 for login 9701.
        assertEquals(new BigDecimal("60.00"), value(BigDecimal.class, "select cumulative_amount from custom_login where login = 9701"));
        assertEquals(9701L, value(Long.class, "select login from custom_login_operate_record where type = 5 and serial = 'AB1'"));
        List<JSONObject> gifts = collect("CUSTOM_ACTIVITY_GIVE_DEPOSIT", 1);
        assertEquals(1, gifts.size());
        assertEquals("AB1", gifts.get(0).getString("serial"));
        assertEquals(0, drain("CUSTOM_ACTIVITY_TWO_PERCENT_GIVE_DEPOSIT").size());

        // refused: back to pending, reported
        assertEquals("0", column("deposit_status", "AB2"));
        // Only AB2's refusal is reported; AB3's unbooked answer adds nothing to the error queue.
        assertEquals(1, MangerErrorSendEmailComponent.errorManagerQueue.size());
        // AB3 stays in flight ("1") with no ticket.
        assertEquals("1", column("deposit_status", "AB3"));
        assertEquals(null, column("deposit_ticket", "AB3"));
        // AB1's record is the only one in the whole table.
        assertEquals(1, value(Integer.class, "select count(*) from custom_login_operate_record"));
    }
}
