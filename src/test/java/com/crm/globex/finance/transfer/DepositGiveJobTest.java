/*
 * Checks the deposit-gift job: sending gifts to the platform, finishing gifts already booked
 * there, and handling the platform's refused answers. gift seeds finance_deposit_give rows with a
 * chosen deposit_status, GIVE_DONE as the note and "gift " plus the serial as give_content; column
 * reads one field back by serial. The first test needs a EUR to USD row in finance_rate before any
 * run can succeed. The second test feeds answers straight in, and the third runs a take-back for a
 * login with no account row. clearGifts empties GIVE_DONE first, so that answer counts cover only
 * the current test.
 */
package com.crm.globex.finance.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.crm.globex.controller.FinanceDepositGiveController;
import com.crm.globex.service.FinanceDepositGiveService;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Deposit gifts: scheduleAutomaticDeposit send (rates from finance_rate), callbackAutomaticAmount callback. */
class DepositGiveJobTest extends TransferTestBase {

    @Autowired
    private FinanceDepositGiveController controller;

    @Autowired
    private FinanceDepositGiveService service;

    @BeforeEach
    void clearGifts() throws Exception {
        drain("GIVE_DONE");
    }

    private void gift(String serial, long login, String platform, int type, String amount, String currency, int status) {
        // amount is also stored as deposit_amount, and every gift made here has deposit_currency
        // USD and credit_limit 20.
        jdbc.update("insert into finance_deposit_give (serial, login, platform, type, amount, deposit_amount, currency, "
                + "deposit_currency, credit_limit, note, give_content, deposit_status) values "
                + "(?, ?, ?, ?, ?, ?, ?, 'USD', 20, 'GIVE_DONE', ?, ?)", serial, login, platform, type, amount, amount,
                currency, "gift " + serial, status);
    }

    private String column(String column, String serial) {
        return text("finance_deposit_give", column, serial);
    }

    @Test
    void sendsGiftsOnceAndAnswersTheNote() throws Exception {
        customer(95, 950, 9501, "MT4", "c95@example.com", null);
        customer(96, 960, 9502, "MT5", "c96@example.com", null);
        // the credit limit of a EUR gift needs a EUR to USD rate
        gift("G2", 9502, "MT5", 2, "30", "EUR", 0);
        // Without the rate the whole run throws ServiceException, and G2 is left at 0.
        assertThrows(ServiceException.class, controller::scheduleAutomaticDeposit);
        assertEquals("0", column("deposit_status", "G2"));

        // A type 0 rate of 1.1 from EUR to USD; once it exists, the following runs can send G2.
        jdbc.update("insert into finance_rate (type, currency, transform_currency, rate) values (0, 'EUR', 'USD', 1.1)");
        gift("G1", 9501, "MT4", 1, "50", "USD", 0);
        // booked on the platform already: done with that ticket, not sent again
        gift("G3", 9503, "MT4", 1, "40", "USD", 0);
        // Trade 4343, cmd 6, with the comment G3, is the platform booking that G3 must take as its
        // ticket.
        jdbc.update("insert into mt4_trades (ticket, login, cmd, profit, comment) values (4343, 9503, 6, 40, 'G3')");

        drive("gifts done", controller::scheduleAutomaticDeposit,
                () -> value(Integer.class, "select count(*) from finance_deposit_give where deposit_status = 3") == 3);
        assertEquals("4343", column("deposit_ticket", "G3"));
        // cumulative_amount grows by the gift amount: 50.00 for G1, and 30.00 for the EUR gift G2,
        // which is its own amount rather than 30 × 1.1 = 33.
        assertEquals(new BigDecimal("50.00"), value(BigDecimal.class, "select cumulative_amount from custom_login where login = 9501"));
        assertEquals(new BigDecimal("30.00"), value(BigDecimal.class, "select cumulative_amount from custom_login where login = 9502"));
        // The give_content of G1, "gift G1", becomes the note of the operate record.
        assertEquals("gift G1", value(String.class, "select note from custom_login_operate_record where login = 9501"));
        List<JSONObject> notes = collect("GIVE_DONE", 3);
        assertEquals(3, notes.size());
        // G3 is answered as well, although it was finished from its booking without a send, so all
        // three answers report status 3.
        assertEquals(3, notes.stream().filter(n -> n.getIntValue("depositStatus") == 3).count());
    }

    @Test
    void refusedGiftsCompleteFailOrWait() throws Exception {
        mt4(9504, 0, 0, 0, 5);
        mt4(9506, 100, 0, 100, 5);
        // taking back a gift from an empty account has nothing left to take
        gift("G4", 9504, "MT4", 1, "-20", "USD", 1);
        // the account is unknown
        gift("G5", 9505, "MT4", 1, "20", "USD", 1);
        gift("G6", 9506, "MT4", 1, "20", "USD", 1);
        // Each gift starts at deposit_status 1 and gets a refusal with code 500.
        fundsAnswer(500, "TRADE_TRANS_ACTIVITY_GIVE_INFO", "G4", 9504, "-20", 0L);
        fundsAnswer(500, "TRADE_TRANS_ACTIVITY_GIVE_INFO", "G5", 9505, "20", 0L);
        fundsAnswer(500, "TRADE_TRANS_ACTIVITY_GIVE_INFO", "G6", 9506, "20", 0L);

        await("G6 pending", () -> "0".equals(column("deposit_status", "G6")));
        assertEquals("3", column("deposit_status", "G4"));
        assertEquals("4", column("deposit_status", "G5"));
        // Only G4 is answered; G5 failing and G6 going back to pending send nothing on GIVE_DONE.
        List<JSONObject> notes = collect("GIVE_DONE", 1);
        assertEquals(1, notes.size());
        assertEquals("G4", notes.get(0).getString("serial"));
        // The single type 13 operate record belongs to G4.
        assertEquals(1, value(Integer.class, "select count(*) from custom_login_operate_record where type = 13"));

        // an answer without data names no gift: it is only logged
        service.callbackAutomaticAmount(null);
        service.callbackAutomaticAmount(noData(FinanceCallbackEntity.class));
    }

    @Test
    void takesBackAGiftFromALoginWithoutAccountRow() throws Exception {
        gift("G7", 9507, "MT4", 1, "-20", "USD", 0);
        // A single run moves G7 to deposit_status 1 even though 9507 has no account row.
        controller.scheduleAutomaticDeposit();
        assertEquals("1", column("deposit_status", "G7"));
    }
}
