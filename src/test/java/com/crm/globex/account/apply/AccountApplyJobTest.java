/*
 * Tests the live-account opening job on account_apply. A sys_config switch gates the pass. One
 * pass approves each pending application, numbers it from a per-type counter and sends it to the
 * manager; once the answer arrives, custom_login is written, the customer is mailed and notices
 * are posted. The setup seeds the counters 4100 and 5100, the MT4 register server S2, two groups,
 * three customers (one without a usable name), two agents with comments and stamps, and one
 * excluded stamp. The second test feeds failed creation answers, checks the retry with a fresh
 * login and the rejection, and then passes null and empty callbacks to the service.
 */
package com.crm.globex.account.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.controller.AccountApplyController;
import com.crm.globex.service.AccountApplyService;
import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;

import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Live accounts: scheduleUpdateAccountOperationType approve and number, scheduleAutomaticAccount send to the
 * manager, USER_RECORD_CREATE_CALLBACK relay, callbackAutomaticAccount the closing callback.
 */
class AccountApplyJobTest extends ApplyJobSupport {

    @Autowired
    private AccountApplyController controller;

    @Autowired
    private AccountApplyService service;

    @BeforeEach
    void rows() throws Exception {
        clear("account_apply", "custom_login", "custom_info", "custom_group", "user_info", "agent_pc_exclude",
                "account_pc_exclude");
        config("AUTOMATIC_LOGON_ECN_MT4_REAL_NEXT", "4100");
        config("AUTOMATIC_LOGON_STANDARD_MT5_REAL_NEXT", "5100");
        config("MT4_REGISTER_SERVER", "S2");
        template("ACCOUNT_CREATE_COMPLETE_SEND_EN", "Account V_LOGIN_V opened", ACCOUNT_MAIL);
        template("ACCOUNT_CREATE_COMPLETE_SEND_CN", "账户 V_LOGIN_V 已开立", ACCOUNT_MAIL);
        // These groups match LIVE-A (MT4, type 2, leverage 100) and LIVE-B (MT5, type 7, leverage
        // 200); LIVE-C's leverage of 500 matches neither.
        jdbc.update("insert into custom_group (code, platform, type, currency, leverage, group_type) values "
                + "('ECN-MT4', 'MT4', 2, 'USD', 100, 1), ('STD-MT5', 'MT5', 7, 'USD', 200, 1)");
        customer(11, null, "Ann Lee", "Ann Lee", "GB", "ann@a1.test");
        customer(12, 901L, "张三", null, "CN", "zs@a1.test");
        // Customer 13 has an empty name and a blank English name, and its application ends
        // rejected with the code 141.
        customer(13, null, "", " ", "GB", "none@a1.test");
        // Agent 900's comment is copied onto LIVE-A's account. User 901, the IB of customer 12,
        // has a stamp containing the excluded PC-ABC, which is recorded as the trigger_stamp for
        // login 5100.
        jdbc.update("insert into user_info (id, comment, stamp) values (900, 'AG-900', 'ST-9'), (901, 'IB-901', 'PC-ABC-1')");
        jdbc.update("insert into agent_pc_exclude (stamp) values ('PC-ABC')");
    }

    /**
     * Inserts a live application with c_id set to 7000 + customId. Only LIVE-A gets a master
     * password (Mpass1). operation_type is 1 once accountStatus is set and null otherwise.
     */
    private void apply(String serial, long customId, Long agentId, String platform, String server, long type,
            int leverage, String note, Integer accountStatus, Integer status, Long login) {
        jdbc.update("insert into account_apply (serial, custom_id, c_id, agent_id, platform, server, type, currency, "
                + "leverage, group_type, note, master_password, account_status, status, login, operation_type, add_user) "
                + "values (?, ?, ?, ?, ?, ?, ?, 'USD', ?, 1, ?, ?, ?, ?, ?, ?, 1)", serial, customId, 7000 + customId,
                agentId, platform, server, type, leverage, note, serial.equals("LIVE-A") ? "Mpass1" : null,
                accountStatus, status, login, accountStatus == null ? null : 1);
    }

    private Map<String, Object> apply(String serial) {
        return row("account_apply", serial);
    }

    private Integer accountStatus(String serial) {
        return value(Integer.class, "select account_status from account_apply where serial = ?", serial);
    }

    @Test
    void opensAccountsAndRejectsWhatCannotBeOpened() throws Exception {
        // LIVE-A carries agent 900, no server and the note user:pass; LIVE-B's customer has IB
        // 901.
        apply("LIVE-A", 11, 900L, "MT4", null, 2, 100, "user:pass", null, 0, null);
        apply("LIVE-B", 12, null, "MT5", "", 7, 200, null, null, 0, null);
        apply("LIVE-C", 11, null, "MT5", "", 7, 500, null, null, 0, null); // no such group
        apply("LIVE-D", 13, null, "MT4", "", 2, 100, null, null, 0, null); // customer without a name
        apply("LIVE-E", 99, null, "MT4", "", 2, 100, null, null, 0, null); // unknown customer

        // With the switch at 0 the pass does nothing, so the first application keeps a null
        // operation type.
        config("AUTOMATIC_CREATE_ACCOUNT_CONFIG", "0");
        controller.scheduleUpdateAccount();
        assertNull(apply("LIVE-A").get("operation_type"), "switched off");

        config("AUTOMATIC_CREATE_ACCOUNT_CONFIG", "1");
        // one pass takes every row: a rejected row does not hold back the rest
        controller.scheduleUpdateAccount();
        await("both accounts opened", () -> Integer.valueOf(3).equals(accountStatus("LIVE-A"))
                && Integer.valueOf(3).equals(accountStatus("LIVE-B")));

        // LIVE-A takes the ECN MT4 counter's first number, the configured server S2 fills its null
        // server, and the master password set at insert is kept.
        Map<String, Object> a = apply("LIVE-A");
        assertEquals(4100L, a.get("login"));
        assertEquals("S2", a.get("server"));
        assertEquals("ECN-MT4", a.get("group_code"));
        assertEquals("AG-900", a.get("comment"));
        assertEquals("Mpass1", a.get("master_password"));
        Map<String, Object> b = apply("LIVE-B");
        // LIVE-B was inserted without an agent, and its comment is --, not user 901's comment.
        assertEquals(5100L, b.get("login"));
        assertEquals("--", b.get("comment"));
        // The missing group and the unknown customer both give the code 103; the nameless customer
        // gives 141.
        for (String[] rejected : new String[][] {{"LIVE-C", "103"}, {"LIVE-D", "141"}, {"LIVE-E", "103"}}) {
            Map<String, Object> r = apply(rejected[0]);
            assertEquals(2, r.get("status"), rejected[0]);
            assertEquals(rejected[1], r.get("approve_desc"), rejected[0]);
        }
        assertNull(apply("LIVE-E").get("login"));
        // The MT4 counter advanced by three while one MT4 account opened; the MT5 counter advanced
        // by one, even though LIVE-C is also MT5.
        assertEquals("4103", setting("AUTOMATIC_LOGON_ECN_MT4_REAL_NEXT"));
        assertEquals("5101", setting("AUTOMATIC_LOGON_STANDARD_MT5_REAL_NEXT"));

        Map<String, Object> loginA = jdbc.queryForMap("select * from custom_login where login = 4100");
        assertEquals("S2", loginA.get("server"));
        assertEquals("ECN-MT4", loginA.get("group_code"));
        assertEquals(3, loginA.get("login_status"));
        assertEquals(0, loginA.get("valid"), "a note user:pass opens it invalid until activated");
        assertEquals(1, loginA.get("activation"));
        Map<String, Object> loginB = jdbc.queryForMap("select * from custom_login where login = 5100");
        assertEquals(0, loginB.get("login_status"), "an introduced customer's account waits for approval");
        assertEquals(901L, loginB.get("agent_id"));
        assertEquals(1, loginB.get("valid"));
        assertEquals("PC-ABC", value(String.class, "select trigger_stamp from account_pc_exclude where login = 5100"));

        // Mails are keyed by the first To address so each customer's subject is checked regardless
        // of order, and the map equality also proves only two mails went out.
        Map<String, String> mails = new TreeMap<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            mails.put(m.getRecipients(Message.RecipientType.TO)[0].toString(), m.getSubject());
        }
        assertEquals(Map.of("ann@a1.test", "Account 4100 opened", "zs@a1.test", "账户 5100 已开立"), mails);
        assertSent("WEB_NOTICE_PUT_RECORD", "ann@a1.test", "zs@a1.test");
        assertSent("SALES_ENTRY_ACCOUNT_APPROVE", "LIVE-A", "LIVE-B");
    }

    @Test
    void failedCreationsTakeANewLoginOrAreRejected() throws Exception {
        // The counter is set to 5300 so that LIVE-F's retry is numbered from it.
        config("AUTOMATIC_LOGON_STANDARD_MT5_REAL_NEXT", "5300");
        // Both rows are already sent (account_status 1, status 1) with logins 5200 and 4200, and
        // the answers below report failure.
        apply("LIVE-F", 11, null, "MT5", "", 7, 200, null, 1, 1, 5200L);
        apply("LIVE-G", 11, null, "MT4", "", 2, 100, null, 1, 1, 4200L);
        // login taken (MT5 -3004), invalid account (MT4 -65)
        answer("USER_RECORD_CREATE_CALLBACK", -3004, "{\"serial\":\"LIVE-F\",\"routeType\":\"USER_RECORD_CREATE\",\"login\":5200}");
        answer("USER_RECORD_CREATE_CALLBACK", -65, "{\"serial\":\"LIVE-G\",\"routeType\":\"USER_RECORD_CREATE\",\"login\":4200}");

        // F returns to account_status 0 with a new login to be sent again; G's account_status is
        // cleared and the application is rejected with the code 101.
        await("both answered", () -> Integer.valueOf(0).equals(accountStatus("LIVE-F"))
                && apply("LIVE-G").get("account_status") == null);
        assertEquals(5300L, apply("LIVE-F").get("login"));
        assertEquals("5301", setting("AUTOMATIC_LOGON_STANDARD_MT5_REAL_NEXT"));
        assertEquals(2, apply("LIVE-G").get("status"));
        assertEquals("101", apply("LIVE-G").get("approve_desc"));
        assertTrue(managerError("USER_RECORD_CREATE", -3004, "LIVE-F"));
        assertTrue(managerError("USER_RECORD_CREATE", -65, "LIVE-G"));
        // Neither failure opened an account or mailed anyone.
        assertEquals(0, value(Long.class, "select count(*) from custom_login"));
        assertEquals(0, mail.getReceivedMessages().length);

        // an answer without data names no application: it is only logged
        service.callbackAutomaticAccount(null);
        // A null answer and an answer without data must both return without throwing.
        service.callbackAutomaticAccount(noData(AccountCallbackEntity.class));
    }
}
