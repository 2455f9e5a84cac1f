/*
 * Tests three jobs that push account changes to the manager: the live update pass over
 * custom_login, the demo update pass over custom_login_demo, and the delete pass over
 * custom_login_delete_record. Each pass is followed by callbacks injected with answer. Live
 * accounts are read back as "login_status/login_status_number", where the number is a count that a
 * refused answer raises. Manager refusals are looked up in
 * MangerErrorSendEmailComponent.errorManagerQueue. A last test feeds null and empty answers to
 * both update callbacks.
 */
package com.crm.globex.account.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.controller.CustomLoginController;
import com.crm.globex.controller.CustomLoginDeleteRecordController;
import com.crm.globex.controller.CustomLoginDemoController;
import com.crm.globex.service.CustomLoginDemoService;
import com.crm.globex.service.CustomLoginService;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Trading accounts: scheduleAutomaticLogin update (USER_RECORD_UPDATE closes it), demo scheduleAutomaticLogin update
 * (DEMO_USER_RECORD_UPDATE), scheduleAutomatic delete (USER_RECORD_DELETE_INFO_CALLBACK).
 */
class CustomLoginJobTest extends ApplyJobSupport {

    @Autowired
    private CustomLoginController loginController;

    @Autowired
    private CustomLoginDemoController demoController;

    @Autowired
    private CustomLoginDeleteRecordController deleteController;

    @Autowired
    private CustomLoginService loginService;

    @Autowired
    private CustomLoginDemoService demoService;

    @BeforeEach
    void rows() {
        clear("custom_login", "custom_login_demo", "custom_login_group_history", "custom_login_delete_record",
                "custom_info", "custom_group", "custom_group_demo", "user_info");
        customer(31, null, "陈博", "Bo Chen", "SG", "bo@a1.test");
        jdbc.update("insert into user_info (id, comment) values (930, 'AG-930')");
    }

    /**
     * Inserts a pending live account (login_status 0, valid 1) on server S1; tries becomes
     * login_status_number and may be null.
     */
    private void login(long login, String platform, long type, int leverage, long groupType, String group,
            long customId, Long agentId, Integer tries) {
        jdbc.update("insert into custom_login (login, platform, server, type, currency, leverage, group_type, group_code, "
                + "custom_id, c_id, agent_id, login_status, login_status_number, valid) "
                + "values (?, ?, 'S1', ?, 'USD', ?, ?, ?, ?, ?, ?, 0, ?, 1)",
                login, platform, type, leverage, groupType, group, customId, 7000 + customId, agentId, tries);
    }

    private void demoLogin(long login, String group, long customId) {
        jdbc.update("insert into custom_login_demo (login, platform, type, currency, leverage, group_code, custom_id, "
                + "c_id, login_status, valid) values (?, 'MT4', 1, 'USD', 100, ?, ?, ?, 0, 1)",
                login, group, customId, 7000 + customId);
    }

    /**
     * The table name is spliced into the SQL while the login is bound as a parameter; queryForMap
     * fails unless exactly one row matches.
     */
    private Map<String, Object> login(String table, long login) {
        return jdbc.queryForMap("select * from " + table + " where login = ?", login);
    }

    /** login_status/login_status_number of a live account. */
    private String state(long login) {
        Map<String, Object> row = login("custom_login", login);
        // A null count prints as "null", for example "3/null" for the MAM account.
        return row.get("login_status") + "/" + row.get("login_status_number");
    }

    private boolean status(String table, long login, int status) {
        return Integer.valueOf(status).equals(login(table, login).get("login_status"));
    }

    /**
     * Builds the content of an update answer; for example, update("USER_RECORD_UPDATE", 81001)
     * gives {"routeType":"USER_RECORD_UPDATE","login":81001}.
     */
    private static String update(String routeType, long login) {
        return "{\"routeType\":\"" + routeType + "\",\"login\":" + login + "}";
    }

    /** Whether an error of this type and code was queued for the update of the login (an update has no serial). */
    private static boolean updateError(String type, int code, long login) {
        // Matches on the login inside the content; the queue is static, so errors queued by
        // earlier tests are seen too.
        return MangerErrorSendEmailComponent.errorManagerQueue.stream().anyMatch(e -> type.equals(e.getType())
                && Integer.valueOf(code).equals(e.getErrorCode()) && e.getContent().contains("\"login\":" + login));
    }

    @Test
    void updatesAccountsOnTheManager() throws Exception {
        // ECN-NEW matches 81001's platform, type, leverage and group type, so 81001 moves to it
        // from ECN-OLD; STD5 is already 81002's group.
        jdbc.update("insert into custom_group (code, platform, type, currency, leverage, group_type) values "
                + "('ECN-NEW', 'MT4', 2, 'USD', 100, 1), ('STD5', 'MT5', 7, 'USD', 200, 1)");
        login(81001, "MT4", 2, 100, 1, "ECN-OLD", 31, 930L, null);
        login(81002, "MT5", 7, 200, 1, "STD5", 31, null, 2);
        login(81003, "MT4", 2, 100, 2, "MAM", 31, null, null); // MAM: nothing to send
        login(81004, "MT4", 2, 100, 1, "ECN-OLD", 99, null, 0); // unknown customer
        login(81005, "MT4", 2, 100, 1, "ECN-OLD", 31, null, 4); // gave up after 3 tries

        // One pass handles all five rows. 81001 is regrouped and given the agent comment, and
        // 81002 gets --. The MAM row is set to 3 without being sent. The unknown customer stays
        // pending, with its count raised from 0 to 1. The row at count 4 is skipped.
        loginController.scheduleAutomaticLogin();
        Map<String, Object> first = login("custom_login", 81001);
        assertEquals("ECN-NEW", first.get("group_code"));
        assertEquals("AG-930", first.get("comment"));
        assertEquals("ECN-OLD", value(String.class,
                "select old_group from custom_login_group_history where login = 81001 and new_group = 'ECN-NEW'"));
        assertEquals(1L, value(Long.class, "select count(*) from custom_login_group_history"));
        assertEquals("--", login("custom_login", 81002).get("comment"));
        // A sent row is 1 while it awaits the answer, or already 3 if an answer came; its count is
        // unchanged.
        assertTrue(List.of("1/0", "3/0").contains(state(81001)), "sent");
        assertTrue(List.of("1/2", "3/2").contains(state(81002)), "sent");
        assertEquals("3/null", state(81003));
        assertEquals("0/1", state(81004));
        assertEquals("0/4", state(81005));

        // The stand-in's own answers may or may not have arrived yet; these come after them.
        answer("USER_RECORD_UPDATE_CALLBACK", 200, update("USER_RECORD_UPDATE", 81001));
        // A 200 closes 81001 at 3. A 500 puts 81002 back to 0 and raises its count from 2 to 3.
        // 81004, still pending, ignores its answer. The MAM row 81003, refused with 500, drops to
        // 0 with a count of 1.
        answer("USER_RECORD_UPDATE_CALLBACK", 500, update("USER_RECORD_UPDATE", 81002));
        answer("USER_RECORD_UPDATE_CALLBACK", 200, update("USER_RECORD_UPDATE", 81004)); // pending: ignored
        answer("USER_RECORD_UPDATE_CALLBACK", 500, update("USER_RECORD_UPDATE", 81003));
        await("answers taken", () -> "3/0".equals(state(81001)) && "0/1".equals(state(81003)));
        assertEquals("0/3", state(81002));
        assertEquals("0/1", state(81004));
        assertTrue(updateError("USER_RECORD_UPDATE", 500, 81002));
    }

    @Test
    void updatesDemoAccountsOnTheManager() throws Exception {
        // demo-NEW is the group 82001 moves to; 82002 already sits in it.
        jdbc.update("insert into custom_group_demo (code, platform, type, currency, leverage) values ('demo-NEW', 'MT4', 1, 'USD', 100)");
        demoLogin(82001, "demo-OLD", 31);
        demoLogin(82002, "demo-NEW", 31); // already in its group
        demoLogin(82003, "demo-OLD", 99); // unknown customer

        // one row a pass
        for (int i = 0; i < 3; i++) {
            demoController.scheduleAutomaticLogin();
        }
        // After three passes every row is at 3: 82001 is regrouped, 82002 stays in its group, and
        // 82003 is marked done with its group unchanged because its customer is unknown.
        await("demo account updated", () -> status("custom_login_demo", 82001, 3));
        assertEquals("demo-NEW", login("custom_login_demo", 82001).get("group_code"));
        assertTrue(status("custom_login_demo", 82002, 3));
        assertTrue(status("custom_login_demo", 82003, 3));
        assertEquals("demo-OLD", login("custom_login_demo", 82003).get("group_code"));

        // A 500 on the demo update puts 82001 back to pending and queues a manager error that
        // names its login.
        answer("DEMO_USER_RECORD_UPDATE_CALLBACK", 500, update("DEMO_USER_RECORD_UPDATE", 82001));
        await("refused: pending again", () -> status("custom_login_demo", 82001, 0));
        assertTrue(updateError("DEMO_USER_RECORD_UPDATE", 500, 82001));
    }

    @Test
    void deletesAccountsOnTheManager() throws Exception {
        // The platform tables are cleared for the test logins first. After the inserts, 84001 and
        // 84004 exist on MT4, 84003 exists on MT5, and 84002 and 84005 exist on neither.
        for (String table : new String[] {"mt4_users", "mt5_users", "mt5_accounts"}) {
            jdbc.update("delete from " + table + " where login between 84001 and 84005");
        }
        jdbc.update("insert into mt4_users (login) values (84001), (84004)");
        jdbc.update("insert into mt5_users (login) values (84003)");
        jdbc.update("insert into mt5_accounts (login) values (84003)");
        String insert = "insert into custom_login_delete_record (login, platform, serial, del_status, callback_mq) values (?, ?, ?, ?, 'A1_DELETED')";
        // 84001 to 84003 are pending (del_status 0); 84004 and 84005 were already sent (del_status
        // 1) under the serials the answers below name.
        jdbc.update(insert, 84001, "MT4", null, 0);
        jdbc.update(insert, 84002, "MT5", null, 0); // already gone from the platform
        jdbc.update(insert, 84003, "MT5", null, 0);
        jdbc.update(insert, 84004, "MT4", "DEL-4", 1);
        jdbc.update(insert, 84005, "MT4", "DEL-5", 1);

        deleteController.schedule();
        // the gone account is done at once and the pass goes on with the rest
        assertEquals(3, value(Integer.class, "select del_status from custom_login_delete_record where login = 84002"));
        // 84001 and 84003 still exist, so they go to the manager and reach 3 only when the answer
        // arrives.
        await("deleted on the manager", () -> Integer.valueOf(2).equals(value(Integer.class,
                "select count(*) from custom_login_delete_record where login in (84001, 84003) and del_status = 3")));
        // Each finished deletion reports its login on the record's callback queue, A1_DELETED.
        assertSent("A1_DELETED", "84001", "84002", "84003");

        // answers naming the record: a timeout while the account still exists, a refusal once it is gone
        answer("USER_RECORD_DELETE_INFO_CALLBACK", -1000, "{\"serial\":\"DEL-4\",\"routeType\":\"USER_RECORD_DELETE_INFO_CALLBACK\"}");
        // DEL-4 ends with the note 104 and a null del_status, while DEL-5 goes back to 0 for
        // another pass.
        answer("USER_RECORD_DELETE_INFO_CALLBACK", 500, "{\"serial\":\"DEL-5\",\"routeType\":\"USER_RECORD_DELETE_INFO_CALLBACK\"}");
        await("timeout noted", () -> "104".equals(value(String.class, "select note from custom_login_delete_record where login = 84004")));
        await("refused, pending again", () -> Integer.valueOf(0).equals(value(Integer.class,
                "select del_status from custom_login_delete_record where login = 84005")));
        assertNull(value(Integer.class, "select del_status from custom_login_delete_record where login = 84004"));
    }

    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        // Each update service gets a null answer and a data-less answer, and the test passes only
        // if none of these calls throws.
        for (AccountUpdateCallbackEntity answer : Arrays.asList(null, noData(AccountUpdateCallbackEntity.class))) {
            loginService.callbackAutomaticAccount(answer);
            demoService.callbackAutomaticAccount(answer);
        }
    }
}
