/*
 * Exercises the group leverage jobs. A risk_group_leverage row with its symbol rules makes the
 * controller send the risk leverages to the manager once the start time has passed and the normal
 * ones after the end time. Ahead of the start it prepares mails and web notices, and it takes the
 * manager's mail answers back. seenByManager collects what the manager printed, request pulls one
 * queue's JSON out of it, and leverages turns the symbols into a sorted list. Each test starts
 * with the tables emptied and WEB_NOTICE_PUT_RECORD drained, so notices from other tests do not
 * count.
 */
package com.crm.globex.risk.leverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.controller.RiskGroupLeverageController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.rely.backend.util.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Group leverage: scheduleGroupLeverageSendEmail (mails to the manager, notices sent), scheduleGroupLeverageStart/End with callbackGroupLeverageUpdate, callbackSendMail. */
class GroupLeverageJobTest extends JobTestBase {

    /**
     * One minute in milliseconds: in(-MIN) is a minute ago and in(60 * MIN) an hour ahead.
     */
    private static final long MIN = 60_000L;

    @Autowired
    private RiskGroupLeverageController controller;

    @BeforeEach
    void empty() throws Exception {
        clear("risk_group_leverage", "risk_group_leverage_rule", "custom_login", "custom_info", "mt4_trades", "mt5_positions",
                "sys_email_template");
        drain("WEB_NOTICE_PUT_RECORD");
    }

    /**
     * Times are relative to now, so the start and end conditions hold whenever the tests run.
     */
    private static Timestamp in(long millis) {
        return new Timestamp(System.currentTimeMillis() + millis);
    }

    /** A row with rules ForeignExchange 100/400 and XAUUSDs 20/100, or the given symbols. */
    private void row(String serial, String platform, String group, Timestamp start, Timestamp end, Integer startStatus,
            Integer email, Integer emailEn, String... symbols) {
        // end_status always starts at 0; a test that needs the end phase waits for the job to move
        // it.
        jdbc.update("insert into risk_group_leverage (serial, platform, group_code, start_time, end_time, start_status, end_status,"
                + " email_delivery, email_delivery_en) values (?, ?, ?, ?, ?, ?, 0, ?, ?)",
                serial, platform, group, start, end, startStatus, email, emailEn);
        // The rules need the generated id of the row just inserted.
        Long id = value(Long.class, "select id from risk_group_leverage where serial = ?", serial);
        // Symbols starting with F get 100 risk and 400 normal, the others 20 and 100, so XAUUSDs
        // alone yields XAUUSDs:20 at the start.
        for (String symbol : symbols.length > 0 ? symbols : new String[] {"ForeignExchange", "XAUUSDs"}) {
            jdbc.update("insert into risk_group_leverage_rule (group_leverage_id, symbol, risk_leverage, normal_leverage)"
                    + " values (?, ?, ?, ?)", id, symbol, symbol.startsWith("F") ? 100 : 20, symbol.startsWith("F") ? 400 : 100);
        }
    }

    /**
     * custom_id is set to the login and custom_info is keyed by the login; without a country no
     * custom_info row is written.
     */
    private void login(long login, String platform, String group, Long cId, String country) {
        jdbc.update("insert into custom_login (login, platform, group_code, c_id, custom_id) values (?, ?, ?, ?, ?)",
                login, platform, group, cId, login);
        if (country != null) {
            jdbc.update("insert into custom_info (id, c_id, country) values (?, ?, ?)", login, cId, country);
        }
    }

    private Object get(String serial, String column) {
        return row("risk_group_leverage", serial).get(column);
    }

    /** The request the manager stand-in got on the queue, in what was printed (seenByManager). */
    private static JSONObject request(String seen, String queue) {
        // '.' stops at a line break, so group 1 is the rest of the first printed line for that
        // queue; a later request on the same queue is not read.
        Matcher request = Pattern.compile("<- " + queue + " (.*)").matcher(seen);
        assertTrue(request.find(), queue);
        return JSON.parseObject(request.group(1));
    }

    private static List<String> leverages(JSONObject request) {
        List<String> list = new ArrayList<>();
        for (JSONObject s : request.getJSONArray("symbols").toJavaList(JSONObject.class)) {
            list.add(s.getString("symbol") + ":" + s.getInteger("leverage"));
        }
        // Natural order, so ForeignExchange:100 comes before XAUUSDs:20 whatever order the request
        // lists them in.
        list.sort(null);
        return list;
    }

    /** scheduleGroupLeverageStart sets the risk leverages for the logins holding ruled symbols, scheduleGroupLeverageEnd restores the normal ones; callbackGroupLeverageUpdate closes each phase. */
    @Test
    void appliesAndRestoresGroupLeverage() throws Exception {
        // GL1 starts and ends a minute ago, while GL2 has started but ends in an hour, so only GL1
        // reaches an end phase.
        row("GL1", "MT4", "G-FX", in(-MIN), in(-MIN), PEND, DONE, DONE);
        row("GL2", "MT5", "G-M", in(-MIN), in(60 * MIN), PEND, DONE, DONE, "XAUUSDs");
        login(5101, "MT4", "G-FX", null, null);
        login(5102, "MT4", "G-FX", null, null);
        login(5103, "MT4", "G-FX", null, null);
        login(5104, "MT4", "G-FX", null, null);
        login(5105, "MT5", "G-FX", null, null);
        login(5201, "MT5", "G-M", null, null);
        login(5202, "MT5", "G-M", null, null);
        // Only 5101 is expected for GL1: 5102 holds nothing, 5103's trade has a close time set,
        // 5104's trade has cmd 2, and 5105 is an MT5 login under an MT4 row.
        jdbc.update("insert into mt4_trades (ticket, login, symbol, cmd, close_time) values"
                + " (1, 5101, 'EURUSD', 0, '1970-01-01 00:00:00'), (2, 5103, 'EURUSD', 1, '2026-01-01 00:00:00'),"
                + " (3, 5104, 'EURUSD', 2, '1970-01-01 00:00:00')");
        // GL2's only rule is XAUUSDs, so 5201 qualifies and 5202, which holds EURUSD, does not.
        jdbc.update("insert into mt5_positions (position, login, symbol) values (1, 5105, 'EURUSD'), (2, 5201, 'XAUUSDs'), (3, 5202, 'EURUSD')");

        String start = seenByManager(() -> {
            // A single run is enough for both start phases to be sent and closed by the manager's
            // answers.
            controller.scheduleGroupLeverageSendEmail();
            await("start phases done", () -> DONE.equals(get("GL1", "start_status")) && DONE.equals(get("GL2", "start_status")));
        });
        JSONObject mt4 = request(start, "MT4_GROUP_LEVERAGE");
        assertEquals("GL1_start", mt4.getString("serial"));
        assertEquals("G-FX", mt4.getString("group"));
        // logins comes back as the text of a JSON array, hence the comparison with a string.
        assertEquals("[5101]", mt4.getString("logins"));
        assertEquals(List.of("ForeignExchange:100", "XAUUSDs:20"), leverages(mt4));
        JSONObject mt5 = request(start, "MT5_GROUP_LEVERAGE");
        assertEquals("[5201]", mt5.getString("logins"));
        assertEquals(List.of("XAUUSDs:20"), leverages(mt5));

        // A second run sends GL1's restore, with the serial suffixed _end and the normal
        // leverages.
        JSONObject end = request(seenByManager(() -> {
            controller.scheduleGroupLeverageSendEmail();
            await("end phase done", () -> DONE.equals(get("GL1", "end_status")));
        }), "MT4_GROUP_LEVERAGE");
        assertEquals("GL1_end", end.getString("serial"));
        assertEquals(List.of("ForeignExchange:400", "XAUUSDs:100"), leverages(end));
        // GL2's end time is an hour ahead, so its end phase stays pending.
        assertEquals(PEND, get("GL2", "end_status"));
    }

    /** scheduleGroupLeverageStart error paths: a request the manager rejects goes back to pending and is reported; no rules close the row; a future row waits. */
    @Test
    void rejectedOrEmptyGroupLeverage() throws Exception {
        // The assertions expect the manager to reject GL3, whose group code is empty.
        row("GL3", "MT4", "", in(-MIN), in(60 * MIN), PEND, DONE, DONE);
        row("GL4", "MT4", "G-X", in(-MIN), in(60 * MIN), PEND, DONE, DONE);
        // GL4 keeps no rules, so both its phases are expected to close without any request.
        jdbc.update("delete from risk_group_leverage_rule where group_leverage_id = (select id from risk_group_leverage where serial = 'GL4')");
        // GL5 starts in ten minutes and must stay pending.
        row("GL5", "MT4", "G-X", in(10 * MIN), in(60 * MIN), PEND, DONE, DONE);

        controller.scheduleGroupLeverageSendEmail();
        // errorManagerQueue is static, so the wait ends at the first error reported anywhere.
        await("rejection reported", () -> !MangerErrorSendEmailComponent.errorManagerQueue.isEmpty());
        ErrorManager error = MangerErrorSendEmailComponent.errorManagerQueue.peek();
        assertEquals("GROUP_LEVERAGE", error.getType());
        assertEquals("GL3_start", error.getSerial());
        assertEquals(PEND, get("GL3", "start_status"));
        assertEquals(DONE, get("GL4", "start_status"));
        assertEquals(DONE, get("GL4", "end_status"));
        assertEquals(PEND, get("GL5", "start_status"));
    }

    /** scheduleGroupLeverageSendEmail: the mail text per language, the receivers, one notice per customer; rows far ahead, already noticed or without templates. */
    @Test
    void preparesMailsAndSendsNotices() throws Exception {
        // The second argument is the subject, where V_LOGIN_V becomes the login as the notice
        // subjects show; the third is the body, led by the start time in Chinese and the end time
        // in English.
        template("UPDATE_MANAGER_GROUP_LEVERAGE_CN", "CN V_LOGIN_V", "V_START_TIME_V|V_CONTENT_V");
        template("UPDATE_MANAGER_GROUP_LEVERAGE_EN", "EN V_LOGIN_V", "V_END_TIME_V|V_CONTENT_V");
        Timestamp start = in(30 * MIN);
        // GL6 starts in 30 minutes, close enough for its mails, while GL7 starts in three hours
        // and is expected to stay untouched.
        row("GL6", "MT4", "G-N", start, in(120 * MIN), PEND, PEND, PEND);
        row("GL7", "MT4", "G-N", in(180 * MIN), in(240 * MIN), PEND, PEND, PEND);
        // GL8 has already started and sent its notice, and only its English mail is pending; its
        // kept content must not be rebuilt.
        row("GL8", "MT4", "G-O", in(-MIN), in(60 * MIN), DONE, DONE, PEND);
        jdbc.update("update risk_group_leverage set web_notice_status = 1, notice_content = 'kept', notice_content_en = 'kept'"
                + " where serial = 'GL8'");
        // Receivers split by country: 6001 in China goes to the Chinese list, while 6002 and 6003
        // in Japan and 6004 without a country go to the English one; 6005 is MT5 and falls outside
        // the MT4 row.
        login(6001, "MT4", "G-N", 61L, "China");
        login(6002, "MT4", "G-N", 62L, "Japan");
        login(6003, "MT4", "G-N", 62L, "Japan");
        login(6004, "MT4", "G-N", null, null);
        login(6005, "MT5", "G-N", 65L, "Japan");
        login(6101, "MT4", "G-O", 71L, "Japan");

        String seen = seenByManager(() -> {
            controller.scheduleGroupLeverageSendEmail();
            // No row state marks the mail sends, so a fixed pause lets them reach the manager's
            // output.
            Thread.sleep(1500);
        });
        // one mail per language with receivers goes to the manager
        for (String serial : new String[] {"GL6_cn", "GL6_en", "GL8_en"}) {
            // GL8 gets only its English mail, since its Chinese delivery is already done.
            assertTrue(Pattern.compile("<- MT4_EMAIL_SEND \\{[^\n]*\"" + serial + "\"").matcher(seen).find(), serial + " in " + seen);
        }

        Map<String, Object> gl6 = row("risk_group_leverage", "GL6");
        assertEquals(DONE, gl6.get("email_delivery"));
        assertEquals(DONE, gl6.get("email_delivery_en"));
        assertEquals(1, gl6.get("web_notice_status"));
        assertEquals("6001", gl6.get("notice_users"));
        // The English receivers are split into a set because their order is not fixed.
        assertEquals(Set.of("6002", "6003", "6004"), new TreeSet<>(Arrays.asList(((String) gl6.get("notice_users_en")).split(","))));
        String cn = (String) gl6.get("notice_content");
        // The Chinese content starts with the formatted start time from the body template, then
        // gives each rule as a short symbol with 1:risk leverage.
        assertTrue(cn.startsWith(DateUtil.formatTime(start) + "|") && cn.contains("FX:1:100") && cn.contains("XAUUSD:1:20"), cn);
        String en = (String) gl6.get("notice_content_en");
        // The English content uses a full-width colon after the symbol name.
        assertTrue(en.contains("FX：1:100") && en.contains("XAUUSD：1:20"), en);
        assertEquals(PEND, get("GL7", "email_delivery"));
        assertEquals(DONE, get("GL8", "email_delivery_en"));
        // GL8's receivers are filled in, while its existing notice content is left as it was.
        assertEquals("6101", get("GL8", "notice_users_en"));
        assertEquals("kept", get("GL8", "notice_content_en"));

        // Keyed by customer id: 6002 and 6003 share cId 62 and yield one notice, 6004 has no cId
        // and GL8 sends none, so two entries are expected.
        Map<Long, String> notices = new HashMap<>();
        for (JSONObject notice : drain("WEB_NOTICE_PUT_RECORD")) {
            notices.put(notice.getLong("cId"), notice.getJSONObject("sysEmailSendEntity").getString("subject"));
        }
        assertEquals(2, notices.size(), notices.toString());
        assertEquals("CN 6001", notices.get(61L));
        // Either login of customer 62 may name the subject.
        assertTrue(notices.get(62L).matches("EN 600[23]"), notices.get(62L));

        // without the English template nothing of the row changes
        jdbc.update("delete from sys_email_template where code = 'UPDATE_MANAGER_GROUP_LEVERAGE_EN'");
        // GL9 starts in ten minutes with both mails pending; with the English template gone, even
        // its Chinese delivery and notice status stay as inserted.
        row("GL9", "MT4", "G-N", in(10 * MIN), in(60 * MIN), DONE, PEND, PEND);
        controller.scheduleGroupLeverageSendEmail();
        assertEquals(PEND, get("GL9", "email_delivery"));
        assertEquals(null, get("GL9", "web_notice_status"));
        assertEquals(List.of(), drain("WEB_NOTICE_PUT_RECORD"));
    }

    /** callbackSendMail: the manager's mail answers set the delivery of the language in the serial; a failure is reported. */
    @Test
    void mailAnswersSetTheDelivery() throws Exception {
        // Both deliveries start in progress, so the wait ends once each has moved.
        row("GLM", "MT5", "G-N", in(-MIN), in(60 * MIN), DONE, PROC, PROC);
        String data = "{\"serial\":\"%s\",\"routeType\":\"EMAIL_SEND\",\"logins\":[1]}";
        // NOPE_cn names no row, and GLM carries no language suffix; neither answer changes GLM.
        answer("EMAIL_SEND_CALLBACK", 200, String.format(data, "NOPE_cn"));
        answer("EMAIL_SEND_CALLBACK", 200, String.format(data, "GLM"));
        // Code -1 on GLM_cn ends as done, while 500 on GLM_en goes back to pending and adds the
        // only error report, of type EMAIL_SEND.
        answer("EMAIL_SEND_CALLBACK", -1, String.format(data, "GLM_cn"));
        answer("EMAIL_SEND_CALLBACK", 500, String.format(data, "GLM_en"));
        await("answers handled", () -> !PROC.equals(get("GLM", "email_delivery")) && !PROC.equals(get("GLM", "email_delivery_en")));
        assertEquals(DONE, get("GLM", "email_delivery"));
        assertEquals(PEND, get("GLM", "email_delivery_en"));
        assertEquals(1, MangerErrorSendEmailComponent.errorManagerQueue.size());
        assertEquals("EMAIL_SEND", MangerErrorSendEmailComponent.errorManagerQueue.peek().getType());
    }
}
