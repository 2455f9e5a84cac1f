/*
 * Checks the risk job that closes every open position of a login. It covers finding logins by
 * margin level, finishing pending records, adding records over HTTP, directly and by JMS, and
 * handling refused close answers from the manager. Each test builds risk_close_trade_record rows
 * with status PEND, PROC or DONE along with platform accounts, then runs the controller or sends
 * messages and awaits the status per login through record. Closing sets custom_login.valid to 0
 * and files one read-only request, counted by readOnlyRequests. Each note message goes to the
 * queue named in the record's note, and each mail uses the EN or CN template by country.
 */
package com.crm.globex.risk.close;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.RiskCloseTradeController;
import com.crm.globex.service.RiskCloseTradeRecordService;
import com.crm.rely.backend.core.entity.manager.callback.CloseTradeCallbackEntity;
import com.crm.rely.backend.core.entity.risk.close.trade.record.RiskCloseTradeRecordAddEntity;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** Closing all trades of a login: scheduleCloseTrade, scheduleCloseTradeRecord, add over HTTP and RISK_CLOSE_TRADE_RECORD, closed by CLOSE_USER_TRADES_CALLBACK. */
class RiskCloseTradeJobTest extends JobTestBase {

    @Autowired
    private RiskCloseTradeController controller;

    @Autowired
    private RiskCloseTradeRecordService service;

    @Autowired
    private WebApplicationContext web;

    @BeforeEach
    void setUp() {
        // Every table these tests fill is emptied first, so counts and null checks see only this
        // test's rows.
        clear("risk_close_trade", "risk_close_trade_record", "risk_login_valid", "custom_login", "custom_info",
                "mt4_users", "mt4_trades", "mt5_users", "mt5_accounts", "mt5_positions", "sys_email_template");
        template("RISK_CLOSE_TRADE_SUCCESS_EN", "Positions closed", "Dear V_NAME_V, closed at V_DATE_TIME_V");
        // Customers whose country is CN get this subject, as 7202 shows below, and the GB customer
        // 7301 gets the EN one.
        template("RISK_CLOSE_TRADE_SUCCESS_CN", "CN positions closed", "V_NAME_V V_DATE_TIME_V");
    }

    private Integer record(long login) {
        // Returns null when the login has no record, which the tests use to show that a login was
        // skipped.
        return value(Integer.class, "select close_trade_status from risk_close_trade_record where login = ?", login);
    }

    private Integer valid(long login) {
        return value(Integer.class, "select valid from custom_login where login = ?", login);
    }

    private Integer readOnlyRequests(long login) {
        return value(Integer.class, "select count(*) from risk_login_valid where login = ? and valid = 0 and status = 0", login);
    }

    private void pending(long login, String platform, String note) {
        // The serial is S plus the login, such as S7201, which is the value later found in that
        // login's note message.
        jdbc.update("insert into risk_close_trade_record (serial, login, platform, close_trade_status, note) values (?, ?, ?, ?, ?)",
                "S" + login, login, platform, PEND, note);
    }

    private void openTrade(long ticket, long login, int cmd, String closeTime) {
        jdbc.update("insert into mt4_trades (ticket, login, cmd, close_time) values (?, ?, ?, ?)", ticket, login, cmd, closeTime);
    }

    /** A valid trading login of a customer (custom_info id = login) in the group type. */
    private void customer(long login, String platform, long groupType, String country) {
        customer(login, login, login, platform, login + "@example.com", country);
        jdbc.update("update custom_login set group_type = ? where login = ?", groupType, login);
    }

    /** scheduleCloseTrade: valid logins at or below a rule's margin level, of its platform and group type, are closed once. */
    @Test
    void closesLoginsBelowTheMarginLevel() throws Exception {
        // The MT4 rule has no group type and still catches group type 1 logins; the MT5 rule
        // covers group type 2 only, at 80.
        jdbc.update("insert into risk_close_trade (platform, group_type, margin_level) values ('MT4', null, 50), ('MT5', 2, 80)");
        customer(7101, "MT4", 1L, "GB");
        mt4(7101, 50, 0, 50, 100);      // 50 % <= 50 %
        customer(7102, "MT4", 1L, "GB");
        // This differs from 7101 only by 51 in place of 50 and is not closed, so exactly 50 counts
        // as reaching the bound.
        mt4(7102, 51, 0, 51, 100);
        customer(7103, "MT4", 1L, "GB");
        // 7103 is far below the bound but no longer valid, so it is skipped.
        jdbc.update("update custom_login set valid = 0 where login = 7103");
        mt4(7103, 10, 0, 10, 100);
        customer(7104, "MT5", 2L, "GB");
        mt5(7104, 100, 0, 70, 100, -30);
        customer(7105, "MT5", 1L, "GB");  // no MT5 rule for group type 1
        mt5(7105, 100, 0, 70, 100, -30);
        customer(7106, "MT4", 1L, "GB");
        mt4(7106, 0, 0, 0, 0);          // no margin in use
        customer(7107, "MT4", 1L, "GB");
        mt4(7107, 10, 0, 10, 100);
        // 7107 already has a record in progress, so no second record is added for it.
        jdbc.update("insert into risk_close_trade_record (serial, login, platform, close_trade_status) values ('S7107', 7107, 'MT4', ?)", PROC);

        // One run is enough to close both 7101 and 7104.
        controller.schedule();

        await("both closed", () -> DONE.equals(record(7101)) && DONE.equals(record(7104)));
        for (long login : new long[] {7101, 7104}) {
            assertEquals(0, valid(login));
            assertEquals(1, readOnlyRequests(login));
        }
        for (long login : new long[] {7102, 7103, 7105, 7106}) {
            assertNull(record(login), "login " + login);
        }
        assertEquals(1, valid(7102));
        assertEquals(1, value(Integer.class, "select count(*) from risk_close_trade_record where login = 7107"));
        // Closing by margin level sends no mail in this case.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /** scheduleCloseTradeRecord: one pending record per run; without open positions it completes at once (no mail), else the manager closes them. */
    @Test
    void finishesPendingRecords() throws Exception {
        pending(7200, "MT5", null);   // no account on the platform: nothing to close
        pending(7201, "MT4", "CLOSE_NOTE_7201");
        customer(7201, "MT4", 1L, "GB");
        openTrade(7201001, 7201, 2, "1970-01-01 00:00:00");   // a pending order is no position
        openTrade(7201002, 7201, 0, "2024-05-01 10:00:00");   // closed
        pending(7202, "MT4", "CLOSE_NOTE_7202");
        customer(7202, "MT4", 1L, "CN");
        // cmd 1 with the 1970 close time counts as an open position, so 7202 goes through the
        // manager, and its close sends the only mail.
        openTrade(7202001, 7202, 1, "1970-01-01 00:00:00");
        pending(7203, "MT5", "CLOSE_NOTE_7203");
        customer(7203, "MT5", 1L, "GB");
        mt5(7203, 99.999995, 0, 100, 0, 0.000005);
        pending(7204, "MT5", null);
        // 7204 has no customer row and no note, yet it still reaches DONE.
        mt5(7204, 103, 0, 100, 10, -3);

        // Five runs, as many as there are pending records.
        for (int i = 0; i < 5; i++) {
            controller.schedule();
        }

        await("all done", () -> DONE.equals(record(7200)) && DONE.equals(record(7201)) && DONE.equals(record(7202))
                && DONE.equals(record(7203)) && DONE.equals(record(7204)));
        for (long login : new long[] {7201, 7202, 7203}) {
            // 7200 and 7204 have no note, so only the other three are checked for a message naming
            // their serial.
            assertTrue(receive("CLOSE_NOTE_" + login).contains("S" + login));
        }
        // the mail goes out before the callback commits
        assertEquals(1, mail.getReceivedMessages().length);
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("CN positions closed", message.getSubject());
        // The CN country of 7202 selects the CN subject, and the mail goes to its own address.
        assertEquals("7202@example.com", message.getAllRecipients()[0].toString());
    }

    /** add over HTTP and over JMS (RISK_CLOSE_TRADE_RECORD): the login is made invalid, read-only is asked for, the manager closes. */
    @Test
    void addsRecordsByPostAndQueue() throws Exception {
        customer(7301, "MT4", 1L, "GB");
        mt4(7301, 100, 0, 100, 10);
        // Posts JSON to the add endpoint and expects code 200 in the response body, not only HTTP
        // 200.
        MockMvcBuilders.webAppContextSetup(web).build()
                .perform(post("/risk/close/trade/activity/add").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"login\":7301,\"platform\":\"MT4\",\"note\":\"CLOSE_NOTE_7301\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value(200));
        // no account on the platform: kept pending for the schedule, no read-only request
        customer(7302, "MT4", 1L, "GB");
        RiskCloseTradeRecordAddEntity entity = new RiskCloseTradeRecordAddEntity();
        entity.setLogin(7302L);
        entity.setPlatform("MT4");
        controller.add(entity);
        customer(7303, "MT5", 1L, "GB");
        mt5(7303, 95, 0, 100, 10, 5);
        // An unreadable message comes first, and the listener must still take the next one, which
        // closes 7303.
        jmsTemplate.convertAndSend("RISK_CLOSE_TRADE_RECORD", "not json");
        jmsTemplate.convertAndSend("RISK_CLOSE_TRADE_RECORD", "{\"login\":7303,\"platform\":\"MT5\"}");

        await("closed", () -> DONE.equals(record(7301)) && DONE.equals(record(7303)));
        assertEquals(PEND, record(7302));
        for (long login : new long[] {7301, 7302, 7303}) {
            // Every added login is made invalid, even 7302, whose close is still pending.
            assertEquals(0, valid(login));
        }
        assertEquals(1, readOnlyRequests(7301));
        assertEquals(0, readOnlyRequests(7302));
        assertEquals(1, readOnlyRequests(7303));
        assertNotNull(receive("CLOSE_NOTE_7301"));
        await("mail", () -> mail.getReceivedMessages().length == 1);
        assertEquals("Positions closed", mail.getReceivedMessages()[0].getSubject());
    }

    /** CLOSE_USER_TRADES_CALLBACK: a refused close stays pending while positions are open, else it completes; unknown serials are ignored. */
    @Test
    void handlesRefusedCloses() throws Exception {
        jdbc.update("insert into risk_close_trade_record (serial, login, platform, close_trade_status, note) values "
                + "('S7401', 7401, 'MT4', ?, 'CLOSE_NOTE_7401'), ('S7402', 7402, 'MT4', ?, 'CLOSE_NOTE_7402'), "
                + "('S7403', 7403, 'MT5', ?, 'CLOSE_NOTE_7403')", PROC, PROC, PROC);
        // 7401 has an open trade but no customer row, 7402 has a customer but no trade, and 7403
        // has an open MT5 position.
        openTrade(7401001, 7401, 0, "1970-01-01 00:00:00");
        customer(7402, "MT4", 1L, "GB");
        jdbc.update("insert into mt5_positions (position, login, symbol) values (7403001, 7403, 'EURUSD')");
        for (String serial : new String[] {"S7401", "S7402", "S7403", "S7499"}) {
            // The login is cut from the serial, so S7401 gives 7401; S7499 has no record and must
            // be ignored.
            answer("CLOSE_USER_TRADES_CALLBACK", 500, "{\"serial\":\"" + serial + "\",\"login\":" + serial.substring(1)
                    + ",\"routeType\":\"CLOSE_USER_TRADES\"}");
        }

        // PEND for 7401 and 7403 follows from the trade and the position set up above, and DONE
        // for 7402 follows from it having neither.
        await("refused", () -> PEND.equals(record(7401)) && DONE.equals(record(7402)) && PEND.equals(record(7403)));
        // The manager error with code 500 under CLOSE_USER_TRADES must be reported for both
        // records left pending.
        assertTrue(managerError("CLOSE_USER_TRADES", 500, "S7401"));
        assertTrue(managerError("CLOSE_USER_TRADES", 500, "S7403"));
        assertTrue(receive("CLOSE_NOTE_7402").contains("S7402"));
        // Records left pending send no note.
        assertEquals(List.of(), drain("CLOSE_NOTE_7401"));
        assertEquals(List.of(), drain("CLOSE_NOTE_7403"));

        // an answer without data names no record: it is dropped
        service.callback(null);
        // Passes if neither call throws.
        service.callback(noData(CloseTradeCallbackEntity.class));
    }
}
