/*
 * Exercises the leverage risk jobs. Rules in risk_leverage_rule pick the accounts whose equity and
 * leverage they catch and open records for them. The record job sends those records to the manager
 * and resets stale ones, and leverage and mail answers set the statuses. Failures gather in the
 * static errorManagerQueue until sendErrorEmail mails them, and old records are removed. account
 * spreads one login over custom_info, custom_login and the platform's user tables, while record
 * inserts a record directly with a chosen status and add time.
 */
package com.crm.globex.risk.leverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.controller.ClearController;
import com.crm.globex.controller.RiskLeverageRecordController;
import com.crm.globex.controller.RiskLeverageRuleController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;

import java.sql.Timestamp;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** Leverage rules and records: scheduleLeverageRule, scheduleLeverageRecord, scheduleLeverageEndRecord, scheduleLeverageEmailRecord,
 * callbackUpdateLeverage, callbackSendMail, scheduleRemoveRecord, and the error mail sendErrorEmail. */
class LeverageRecordJobTest extends JobTestBase {

    /**
     * DAY is 1440 minutes; the removal test uses 60 and 100 days, one on each side of three
     * months.
     */
    private static final long MIN = 60_000L, DAY = 24 * 60 * MIN;

    @Autowired
    private RiskLeverageRuleController ruleController;
    @Autowired
    private RiskLeverageRecordController recordController;
    @Autowired
    private ClearController clearController;
    @Autowired
    private MangerErrorSendEmailComponent errorMail;

    @BeforeEach
    void empty() {
        clear("risk_leverage_record", "risk_leverage_rule", "custom_login", "custom_info", "mt4_users", "mt5_users", "mt5_accounts");
    }

    /**
     * Times are relative to now, so the staleness and age limits hold whenever the tests run.
     */
    private static Timestamp ago(long millis) {
        return new Timestamp(System.currentTimeMillis() - millis);
    }

    private void record(String serial, long login, String platform, int leverage, Integer status, Integer email, Timestamp added) {
        jdbc.update("insert into risk_leverage_record (serial, login, platform, leverage_new, leverage_status, email_status, add_time)"
                + " values (?, ?, ?, ?, ?, ?, ?)", serial, login, platform, leverage, status, email, added);
    }

    /**
     * c_id is login + 1 in both custom_info and custom_login, so login 3001 yields c_id 3002; MT5
     * keeps leverage in mt5_users and equity in mt5_accounts.
     */
    private void account(long login, String platform, long type, int leverage, double equity, String country) {
        jdbc.update("insert into custom_info (id, c_id, country) values (?, ?, ?)", login, login + 1, country);
        jdbc.update("insert into custom_login (login, platform, group_type, c_id, custom_id) values (?, ?, ?, ?, ?)",
                login, platform, type, login + 1, login);
        if ("MT4".equals(platform)) {
            jdbc.update("insert into mt4_users (login, leverage, equity) values (?, ?, ?)", login, leverage, equity);
        } else {
            jdbc.update("insert into mt5_users (login, leverage) values (?, ?)", login, leverage);
            jdbc.update("insert into mt5_accounts (login, equity) values (?, ?)", login, equity);
        }
    }

    private Integer status(long login) {
        return value(Integer.class, "select leverage_status from risk_leverage_record where login = ?", login);
    }

    /**
     * where is pasted into the SQL as written, with args bound to its placeholders.
     */
    private int count(String where, Object... args) {
        return value(Integer.class, "select count(*) from risk_leverage_record where " + where, args);
    }

    private int leverage(long login) {
        return value(Integer.class, "select leverage_new from risk_leverage_record where login = ?", login);
    }

    /** scheduleLeverageRule picks the logins the rules catch (lowest leverage wins); scheduleLeverageRecord sends them grouped; callbackUpdateLeverage closes them. */
    @Test
    void rulesLowerLeverageThroughTheManager() throws Exception {
        // MT4 rules: any type from equity 10000 gets 200, type 2 from 50000 gets 100; MT5: any
        // type from 20000 gets 100.
        jdbc.update("insert into risk_leverage_rule (platform, login_type, min_equity, leverage) values"
                + " ('MT4', null, 10000, 200), ('MT4', 2, 50000, 100), ('MT5', null, 20000, 100)");
        // 3001 (type 2, equity 60000, leverage 500) matches both MT4 rules and gets the lower
        // leverage, 100.
        account(3001, "MT4", 2, 500, 60000, "China");
        // 3002 is type 7, so only the first MT4 rule applies and it gets 200.
        account(3002, "MT4", 7, 500, 60000, "Japan");
        account(3003, "MT4", 7, 500, 5000, "Japan");   // equity below every rule
        account(3004, "MT4", 7, 200, 60000, "Japan");  // leverage not above the rule's
        // 3005 has equity 30000 above 20000 and leverage 400 above 100, so it gets 100; its
        // missing country is allowed.
        account(3005, "MT5", 7, 400, 30000, null);
        account(3006, "MT4", 7, 500, 60000, null);     // already has an open record
        record("OPEN6", 3006, "MT4", 200, PROC, DONE, ago(MIN));

        ruleController.scheduleLeverageRule();

        // Three new records, for 3001, 3002 and 3005, plus the existing OPEN6.
        assertEquals(4, count("1=1"));
        Map<String, Object> row = jdbc.queryForMap("select * from risk_leverage_record where login = 3001");
        assertEquals(100, row.get("leverage_new"));
        assertEquals(500, row.get("leverage_old"));
        assertEquals(2, ((Number) row.get("login_type")).intValue());
        assertEquals(3002L, ((Number) row.get("c_id")).longValue());
        assertEquals("China", row.get("country"));
        // The serial starts with AL and ends with _ and the login.
        assertTrue(((String) row.get("serial")).matches("AL.+_3001"), (String) row.get("serial"));
        assertEquals(PEND, row.get("leverage_status"));
        assertNotNull(row.get("add_time"));
        assertEquals(200, leverage(3002));
        assertEquals(100, leverage(3005));

        recordController.scheduleLeverageRecord();
        await("records closed", () -> DONE.equals(status(3001)) && DONE.equals(status(3002)) && DONE.equals(status(3005)));
        // OPEN6 was already in progress, so this run does not send it and it stays that way.
        assertEquals(PROC, status(3006));
        assertEquals(0, count("email_status <> 3"));
    }

    /** scheduleLeverageRecord error paths: a rejected request goes back to pending and is reported (callbackUpdateLeverage -> sendErrorEmail); an unknown platform is never sent. */
    @Test
    void rejectedRequestsAreRetriedAndReported() throws Exception {
        // R1 and R2 ask for leverage 0, which the assertions expect the manager to reject; R3 has
        // the unknown platform MT6.
        record("R1", 4001, "MT4", 0, PEND, null, ago(MIN));
        record("R2", 4002, "MT4", 0, PEND, null, ago(MIN));
        record("R3", 4003, "MT6", 100, PEND, null, ago(MIN));

        recordController.scheduleLeverageRecord();
        // Both rejections must arrive before the statuses are checked.
        await("rejection reported", () -> MangerErrorSendEmailComponent.errorManagerQueue.size() == 2);
        assertEquals(PEND, status(4001));
        assertEquals(PEND, status(4002));
        // R3 is marked in progress without a request going out, so no answer ever moves it.
        assertEquals(PROC, status(4003));

        config("MANAGER_ERROR_EMAIL", "risk@globex.local");
        // sendErrorEmail is called through reflection.
        ReflectionTestUtils.invokeMethod(errorMail, "sendErrorEmail");
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("risk@globex.local", mails[0].getAllRecipients()[0].toString());
        assertEquals("Manager Error", mails[0].getSubject());
        // Spaces are stripped so the JSON checks hold however the body is laid out.
        String body = ((String) mails[0].getContent()).replace(" ", "");
        // both records of the one grouped request merge into one entry
        assertTrue(body.contains("\"errorNumber\":2") && body.contains("USER_LEVERAGE_RISK_RULE_INFO"), body);
        // Mailing the errors drains the queue.
        assertTrue(MangerErrorSendEmailComponent.errorManagerQueue.isEmpty());

        // without an address the errors are dropped, nothing is mailed
        recordController.scheduleLeverageRecord();
        await("second rejection", () -> MangerErrorSendEmailComponent.errorManagerQueue.size() == 2);
        // With an empty address the assertions expect no second mail, and the queue is drained
        // anyway.
        config("MANAGER_ERROR_EMAIL", "");
        ReflectionTestUtils.invokeMethod(errorMail, "sendErrorEmail");
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(MangerErrorSendEmailComponent.errorManagerQueue.isEmpty());
    }

    /** scheduleLeverageEndRecord resets stale unfinished records, scheduleLeverageRecord then resends them; scheduleLeverageEmailRecord closes one pending email per run. */
    @Test
    void resetsStaleRecordsAndClosesEmails() throws Exception {
        // S1 has been in progress for an hour, past the staleness limit, while S2 at five minutes
        // is not; S3 is done and left alone.
        record("S1", 5001, "MT4", 100, PROC, DONE, ago(60 * MIN));
        record("S2", 5002, "MT4", 100, PROC, DONE, ago(5 * MIN));
        record("S3", 5003, "MT4", 100, DONE, DONE, ago(60 * MIN));
        // S4 and S5 each have a pending email, and one is closed per run.
        record("S4", 5004, "MT4", 100, DONE, PEND, ago(MIN));
        record("S5", 5005, "MT4", 100, DONE, PEND, ago(MIN));

        recordController.scheduleLeverageRecord();
        assertEquals(PEND, status(5001));
        // The reset also moves add_time to within the last minute.
        assertTrue(value(Timestamp.class, "select add_time from risk_leverage_record where login = 5001").after(ago(MIN)));
        assertEquals(PROC, status(5002));
        assertEquals(DONE, status(5003));
        assertEquals(1, count("email_status = 0"));

        recordController.scheduleLeverageRecord();
        // The second run resends S1 and the answer closes it; the other pending email closes too.
        await("stale record resent", () -> DONE.equals(status(5001)));
        assertEquals(PROC, status(5002));
        assertEquals(0, count("email_status = 0"));
    }

    /** callbackSendMail: the manager's mail answers set the email status by serial; a failure is reported. */
    @Test
    void mailAnswersSetTheEmailStatus() throws Exception {
        record("M1", 6001, "MT4", 100, DONE, PROC, ago(MIN));
        record("M2", 6002, "MT5", 100, DONE, PROC, ago(MIN));
        String data = "{\"serial\":\"%s\",\"routeType\":\"EMAIL_SEND_LEVERAGE_RULE\",\"logins\":[1]}";
        // M1 answered with -1 ends done; M2 with 500 goes back to pending and is reported with its
        // platform and code; UNKNOWN names no row.
        answer("EMAIL_SEND_CALLBACK", -1, String.format(data, "M1"));
        answer("EMAIL_SEND_CALLBACK", 500, String.format(data, "M2"));
        answer("EMAIL_SEND_CALLBACK", 200, String.format(data, "UNKNOWN"));
        await("answers handled", () -> count("email_status = 1") == 0);
        assertEquals(DONE, number("risk_leverage_record", "email_status", "M1"));
        assertEquals(PEND, number("risk_leverage_record", "email_status", "M2"));
        assertEquals(1, MangerErrorSendEmailComponent.errorManagerQueue.size());
        ErrorManager error = MangerErrorSendEmailComponent.errorManagerQueue.peek();
        assertEquals("EMAIL_SEND_LEVERAGE_RULE", error.getType());
        assertEquals("MT5", error.getPlatform());
        assertEquals(Integer.valueOf(500), error.getErrorCode());
    }

    /** scheduleRemoveRecord: records older than three months go (by add time, else modify time). */
    @Test
    void removesRecordsOlderThanThreeMonths() throws Exception {
        // C1 was added 100 days ago and goes, while C2 at 60 days stays.
        record("C1", 7001, "MT4", 100, DONE, DONE, ago(100 * DAY));
        record("C2", 7002, "MT4", 100, DONE, DONE, ago(60 * DAY));
        // C3 and C4 have no add time, so their modify time decides: 100 days goes and one day
        // stays.
        record("C3", 7003, "MT4", 100, DONE, DONE, null);
        record("C4", 7004, "MT4", 100, DONE, DONE, null);
        jdbc.update("update risk_leverage_record set modify_time = ? where login = 7003", ago(100 * DAY));
        jdbc.update("update risk_leverage_record set modify_time = ? where login = 7004", ago(DAY));

        clearController.scheduleRemoveRecord();

        assertNull(status(7001));
        assertEquals(DONE, status(7002));
        assertNull(status(7003));
        assertEquals(DONE, status(7004));
    }
}
