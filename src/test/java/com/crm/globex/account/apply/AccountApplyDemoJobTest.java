/*
 * Tests the demo-account opening job on account_apply_demo. Each test inserts applications in
 * chosen states, runs the controller's scheduled pass and then checks several results: the row,
 * the custom_login_demo account it yields, the per-platform login counters in sys_config, and the
 * mails and notices sent. The setup clears the tables and seeds the MT4 and MT5 counters at 600100
 * and 700100. It also adds two demo groups with different default balances and expiry, and one
 * English-named and one Chinese-named customer. The tests cover the main path with rejections, a
 * counter that cannot be read as a number, and failed manager answers that either retry with a new
 * login or reject.
 */
package com.crm.globex.account.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.controller.AccountApplyDemoController;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Demo accounts: scheduleUpdateAccountOperationType approve and number, scheduleAutomaticAccount create
 * (callbackAutomaticAccount closes it), scheduleAutomaticAccountBalance fund (callbackAutomaticAccountBalance closes it).
 */
class AccountApplyDemoJobTest extends ApplyJobSupport {

    @Autowired
    private AccountApplyDemoController controller;

    @BeforeEach
    void rows() throws Exception {
        clear("account_apply_demo", "custom_login_demo", "custom_info", "custom_group_demo");
        config("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT", "600100");
        config("AUTOMATIC_LOGON_LOGIN_MT5_DEMO_NEXT", "700100");
        template("ACCOUNT_DEMO_CREATE_COMPLETE_SEND_EN", "Demo V_LOGIN_V", ACCOUNT_MAIL);
        template("ACCOUNT_DEMO_CREATE_COMPLETE_SEND_CN", "模拟 V_LOGIN_V", ACCOUNT_MAIL);
        // demo-MT4 gives a balance of 10000 and 30 days of life, while demo-MT5 gives 5000 and no
        // expiry; DEMO-B's own 2500 later shows that an asked balance is used instead of the
        // group's.
        jdbc.update("insert into custom_group_demo (code, platform, type, currency, leverage, balance, expiration_time_day) "
                + "values ('demo-MT4', 'MT4', 1, 'USD', 100, 10000, 30), ('demo-MT5', 'MT5', 3, 'USD', 100, 5000, null)");
        customer(21, null, "Dan Roe", "Dan Roe", "US", "dan@a1.test");
        // Customer 21 receives the English mail, and customer 22 (CN, with an empty English name)
        // receives the Chinese one, as the subject check below asserts.
        customer(22, null, "李四", "", "CN", "ls@a1.test");
    }

    /**
     * Inserts an application with c_id set to 7000 + customId. A null accountStatus makes a fresh
     * application (status 0, with no operation type or group). Any other value makes a row that is
     * already approved (status 1, operation type 1) in the group demo-<platform>.
     */
    private void apply(String serial, long customId, String platform, long type, String currency, BigDecimal balance,
            Integer accountStatus, Integer balanceStatus, Long login) {
        jdbc.update("insert into account_apply_demo (serial, custom_id, c_id, platform, type, currency, leverage, balance, "
                + "account_status, balance_status, login, status, operation_type, group_code) "
                + "values (?, ?, ?, ?, ?, ?, 100, ?, ?, ?, ?, ?, ?, ?)",
                serial, customId, 7000 + customId, platform, type, currency, balance, accountStatus, balanceStatus, login,
                accountStatus == null ? 0 : 1, accountStatus == null ? null : 1, accountStatus == null ? null : "demo-" + platform);
    }

    private Map<String, Object> apply(String serial) {
        return row("account_apply_demo", serial);
    }

    /**
     * Treats balance_status 3 as funded; the drive loop waits on it for both DEMO-A and DEMO-B.
     */
    private boolean funded(String serial) {
        return Integer.valueOf(3).equals(apply(serial).get("balance_status"));
    }

    @Test
    void opensAndFundsDemoAccounts() throws Exception {
        apply("DEMO-A", 21, "MT4", 1, "USD", null, null, null, null);
        apply("DEMO-B", 22, "MT5", 3, "USD", new BigDecimal("2500"), null, null, null);
        apply("DEMO-C", 21, "MT6", 1, "USD", null, null, null, null); // no login counter for it
        apply("DEMO-D", 21, "MT4", 1, "EUR", null, null, null, null); // no such group

        // each pass takes one row per step; the balance goes once the account is created
        drive("all rows taken, both accounts funded", controller::scheduleUpdateAccount,
                () -> funded("DEMO-A") && funded("DEMO-B") && apply("DEMO-D").get("operation_type") != null);

        // DEMO-A took the first MT4 number, 600100, and the group code matching its platform and
        // type.
        Map<String, Object> a = apply("DEMO-A");
        assertEquals(600100L, a.get("login"));
        assertEquals("demo-MT4", a.get("group_code"));
        assertEquals(0, new BigDecimal("10000").compareTo((BigDecimal) a.get("balance")), "the group's balance");
        // Expiry is checked to the nearest day: the gap to now is divided by 86400000 ms and
        // rounded, so 30 days from creation still gives 30 after a slow run.
        long days = Math.round((((Date) a.get("expiration_time")).getTime() - System.currentTimeMillis()) / 86400000.0);
        assertEquals(30, days, "the group's days");
        assertTrue(((String) a.get("master_password")).length() > 0);
        Map<String, Object> b = apply("DEMO-B");
        assertEquals(700100L, b.get("login"));
        assertEquals(0, new BigDecimal("2500").compareTo((BigDecimal) b.get("balance")), "the asked balance");
        // DEMO-C (platform MT6, with no counter) and DEMO-D (EUR, with no matching group) both end
        // rejected with status 2 and the code 103.
        for (String serial : new String[] {"DEMO-C", "DEMO-D"}) {
            assertEquals(2, apply(serial).get("status"), serial);
            assertEquals("103", apply(serial).get("approve_desc"), serial);
        }
        // Each counter moved on by exactly one, so neither rejected row used up a number.
        assertEquals("600101", setting("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT"));
        assertEquals("700101", setting("AUTOMATIC_LOGON_LOGIN_MT5_DEMO_NEXT"));

        Map<String, Object> loginA = jdbc.queryForMap("select * from custom_login_demo where login = 600100");
        assertEquals("demo-MT4", loginA.get("group_code"));
        assertEquals(3, loginA.get("login_status"));
        assertEquals(1, loginA.get("valid"));
        // The account's expiry is the same as the application's.
        assertEquals(a.get("expiration_time"), loginA.get("expiration_time"));
        assertEquals(0, jdbc.queryForMap("select * from custom_login_demo where login = 700100").get("valid"), "type 3 opens invalid");

        // The subjects are collected as a set, so the order of mails does not matter, and the
        // equality proves exactly these two subjects were sent.
        Set<String> subjects = new HashSet<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            subjects.add(m.getSubject());
        }
        assertEquals(Set.of("Demo 600100", "模拟 700100"), subjects);
        assertSent("WEB_NOTICE_PUT_RECORD", "dan@a1.test", "ls@a1.test");
    }

    @Test
    void aBadLoginCounterHoldsTheApplication() throws Exception {
        // A counter that is not a number leaves the application untouched (no operation type, no
        // login) and leaves the setting unchanged, and the pass still returns normally.
        config("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT", "abc");
        apply("DEMO-K", 21, "MT4", 1, "USD", null, null, null, null);
        controller.scheduleUpdateAccount();
        assertNull(apply("DEMO-K").get("operation_type"));
        assertNull(apply("DEMO-K").get("login"));
        assertEquals("abc", setting("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT"));
    }

    @Test
    void failedAnswersRetryOrReject() throws Exception {
        // The counter is set to 600900 so that DEMO-F's retry takes 600900 and moves the setting
        // on to 600901.
        config("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT", "600900");
        // a created account with nothing to fund (first in line): the manager refuses an empty amount
        apply("DEMO-H", 21, "MT4", 1, "USD", BigDecimal.ZERO, 3, 0, 600600L);
        // DEMO-F and DEMO-G are already sent for creation (account_status 1), and the answers
        // below report -2 for F and -3006 for G.
        apply("DEMO-F", 21, "MT4", 1, "USD", null, 1, 0, 600500L);
        apply("DEMO-G", 21, "MT5", 3, "USD", null, 1, 0, 700500L);
        answer("DEMO_USER_RECORD_CREATE_CALLBACK", -2, "{\"serial\":\"DEMO-F\",\"routeType\":\"DEMO_USER_RECORD_CREATE\"}");
        answer("DEMO_USER_RECORD_CREATE_CALLBACK", -3006, "{\"serial\":\"DEMO-G\",\"routeType\":\"DEMO_USER_RECORD_CREATE\"}");
        await("login taken: retried with the next login", () -> Long.valueOf(600900).equals(apply("DEMO-F").get("login")));
        await("invalid: rejected", () -> Integer.valueOf(2).equals(apply("DEMO-G").get("status")));
        // F is back at account_status 0 with its new login, ready to be sent again; G's
        // account_status is cleared and it is rejected with the code 101.
        assertEquals(0, apply("DEMO-F").get("account_status"));
        assertEquals("600901", setting("AUTOMATIC_LOGON_LOGIN_MT4_DEMO_NEXT"));
        assertNull(apply("DEMO-G").get("account_status"));
        assertEquals("101", apply("DEMO-G").get("approve_desc"));

        // the next pass sends the retry and the funding
        controller.scheduleUpdateAccount();
        // The retried creation lands in custom_login_demo under the new login, 600900.
        await("retry created", () -> Integer.valueOf(3).equals(apply("DEMO-F").get("account_status")));
        assertEquals(600900L, value(Long.class, "select login from custom_login_demo"));
        // DEMO-H's zero amount is refused with code 500 on DEMO_TRADE_TRANS_INFO, which is queued
        // as a manager error for its serial, and its balance_status returns to 0.
        await("funding refused, back to pending", () -> managerError("DEMO_TRADE_TRANS_INFO", 500, "DEMO-H")
                && Integer.valueOf(0).equals(apply("DEMO-H").get("balance_status")));
    }
}
