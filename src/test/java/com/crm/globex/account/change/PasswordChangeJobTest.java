/*
 * Checks five password flows that share one shape: rows are approved or already come approved,
 * each run sends them to the manager, and an answer closes them. For the three customer tables,
 * approvedAndSent seeds one customer with two own accounts and one row from another customer. It
 * runs the given schedule three times and checks that the sent rows end at manager status 3 with a
 * prefixed serial, while the foreign row is refused with 102. The two merchant tables go through
 * merchantSent, where rows arrive approved and only status-1 rows are sent. A separate test shows
 * that a refused answer resets the row and that the next run resends it.
 */
package com.crm.globex.account.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.AccountDealPasswordChangeController;
import com.crm.globex.controller.AccountDealPasswordResetController;
import com.crm.globex.controller.AccountInvestorPasswordChangeController;
import com.crm.globex.controller.MerchantLoginSubscribeController;
import com.crm.globex.controller.MerchantLoginUnsubscribeController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Password changes sent to the manager on MT4|5_USER_RECORD_PASSWORD_UPDATE and closed on
 * USER_RECORD_PASSWORD_UPDATE_CALLBACK: deal change, deal reset, investor change, merchant subscribe,
 * merchant unsubscribe.
 */
class PasswordChangeJobTest extends JobTestBase {

    @Autowired
    private AccountDealPasswordChangeController dealChange;

    @Autowired
    private AccountDealPasswordResetController dealReset;

    @Autowired
    private AccountInvestorPasswordChangeController investorChange;

    @Autowired
    private MerchantLoginSubscribeController subscribe;

    @Autowired
    private MerchantLoginUnsubscribeController unsubscribe;

    /**
     * The table name is spliced into the SQL text, so callers pass only the fixed table names used
     * in this class.
     */
    private Map<String, Object> row(String table, long id) {
        return jdbc.queryForMap("select * from " + table + " where id = ?", id);
    }

    /**
     * Each row starts at status 0 and the id is read back as max(id), which works because these
     * inserts run in sequence.
     */
    private long insert(String table, Long customId, long login, String platform, String password) {
        jdbc.update("insert into " + table + " (custom_id, login, platform, password, status) values (?, ?, ?, ?, 0)",
                customId, login, platform, password);
        return value(Long.class, "select max(id) from " + table);
    }

    /**
     * Approves the customer's own accounts (a given password is kept, a blank one made up), refuses a login
     * the customer does not hold, and sends one approved row per run until the manager has done them all.
     */
    private void approvedAndSent(String table, String managerStatus, String serialPrefix, Step run) throws Exception {
        // Customer 61 holds 6101 and 6102. The third row, from customer 62 on 6101, is therefore
        // foreign.
        clear(table, "custom_login");
        jdbc.update("insert into custom_login (custom_id, login, platform) values (61, 6101, 'MT4'), (61, 6102, 'MT5')");
        long given = insert(table, 61L, 6101, "MT4", "Changed1");
        long blank = insert(table, 61L, 6102, "MT5", "");
        long foreign = insert(table, 62L, 6101, "MT4", "Changed2");
        // Since one approved row is sent per run, two accepted rows need at least two runs; the
        // third leaves one to spare.
        for (int i = 0; i < 3; i++) {
            run.run();
        }
        for (long id : new long[] {given, blank}) {
            await(table + " row " + id + " done", () -> Integer.valueOf(3).equals(row(table, id).get(managerStatus)));
            Map<String, Object> done = row(table, id);
            assertEquals(1, done.get("status"));
            assertEquals("100", done.get("approve_desc"));
            assertEquals(1, done.get("operation_type"));
            assertEquals(-1L, done.get("approve_user"));
            // The serial is only assigned on sending and carries the flow's prefix, for example
            // ADC for a deal change.
            assertTrue(((String) done.get("serial")).startsWith(serialPrefix));
        }
        // A given password is sent unchanged, while a blank one is replaced with a non-empty
        // value.
        assertEquals("Changed1", row(table, given).get("password"));
        assertFalse(((String) row(table, blank).get("password")).isEmpty());
        Map<String, Object> refused = row(table, foreign);
        assertEquals(2, refused.get("status"));
        assertEquals("102", refused.get("approve_desc"));
        // The refused row was never sent, so it has neither a manager status nor a serial.
        assertNull(refused.get(managerStatus));
        assertNull(refused.get("serial"));
    }

    @Test
    void dealPasswordChange() throws Exception {
        approvedAndSent("account_deal_password_change", "deal_change_status", "ADC", dealChange::scheduleUpdateDealChange);
    }

    @Test
    void dealPasswordReset() throws Exception {
        approvedAndSent("account_deal_password_reset", "deal_reset_status", "ADR", dealReset::scheduleUpdateDealRest);
    }

    @Test
    void investorPasswordChange() throws Exception {
        approvedAndSent("account_investor_password_change", "investor_status", "AIC",
                investorChange::scheduleUpdateInvestorPasswordChange);
    }

    /** A refused answer puts the row back to pending, reported without the password; the next run resends it. */
    @Test
    void refusedAnswerIsRetried() throws Exception {
        String table = "account_deal_password_change";
        clear(table);
        // The row is seeded as already sent, with status 1, deal_change_status 1, a known serial
        // and a known password.
        jdbc.update("insert into " + table + " (custom_id, login, platform, password, status, operation_type, serial, deal_change_status)"
                + " values (61, 6101, 'MT4', 'Secret9', 1, 1, 'ADC-R1', 1)");
        // The answer echoes the password as masterPass with code 500. The password must not reach
        // the stored error below.
        answer("USER_RECORD_PASSWORD_UPDATE_CALLBACK", 500, "{\"serial\":\"ADC-R1\",\"login\":6101,\"masterPass\":\"Secret9\","
                + "\"routeType\":\"USER_RECORD_MASTER_PASSWORD_CHANGE_UPDATE\"}");
        String status = "select deal_change_status from " + table + " where serial = 'ADC-R1'";
        await("row back to pending", () -> Integer.valueOf(0).equals(value(Integer.class, status)));
        // The error recorded for the serial keeps the code and the platform but leaves the
        // password out of its content.
        ErrorManager error = managerError("ADC-R1");
        assertEquals(500, error.getErrorCode());
        assertEquals("MT4", error.getPlatform());
        assertFalse(error.getContent().contains("Secret9"));

        // Once the row is back at 0, the next run picks it up again, and this time it reaches 3.
        dealChange.scheduleUpdateDealChange();
        await("resent row done", () -> Integer.valueOf(3).equals(value(Integer.class, status)));
    }

    /** Merchant rows come approved: each run sends one approved pending row, making up a blank password; others wait. */
    private void merchantSent(String table, String managerStatus, String serialPrefix, Step run) throws Exception {
        clear(table);
        // 6301 has a password, 6302 has none, and 6303 has status 2 and must not be sent.
        jdbc.update("insert into " + table + " (login, platform, password, status, " + managerStatus + ") values"
                + " (6301, 'MT4', 'Invest1', 1, 0), (6302, 'MT5', null, 1, 0), (6303, 'MT4', 'Invest3', 2, 0)");
        for (int i = 0; i < 3; i++) {
            run.run();
        }
        // Counts rows that reached 3 and got a serial with the prefix. The expected 2 means that
        // 6303 was left out.
        String sql = "select count(*) from " + table + " where " + managerStatus + " = 3 and serial like '" + serialPrefix + "%'";
        await(table + " rows done", () -> Long.valueOf(2).equals(value(Long.class, sql)));
        assertEquals("Invest1", value(String.class, "select password from " + table + " where login = 6301"));
        assertFalse(value(String.class, "select password from " + table + " where login = 6302").isEmpty());
        // The skipped row keeps manager status 0 and gets no serial.
        assertEquals(0, value(Integer.class, "select " + managerStatus + " from " + table + " where login = 6303"));
        assertNull(value(String.class, "select serial from " + table + " where login = 6303"));
    }

    @Test
    void merchantSubscribe() throws Exception {
        merchantSent("merchant_login_subscribe", "change_status", "MLS", subscribe::scheduleAutomaticDealChange);
    }

    @Test
    void merchantUnsubscribe() throws Exception {
        merchantSent("merchant_login_unsubscribe", "password_status", "MLU", unsubscribe::scheduleAutomaticDealChange);
    }
}
