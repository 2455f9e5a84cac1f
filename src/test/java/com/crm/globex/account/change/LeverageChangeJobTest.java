/*
 * Drives leverage changes from approval through sending to the manager's answer. The automatic
 * switch is tested first off, then on. Four changes cover several cases: two accepted, one on
 * another customer's login, and one asking for a leverage that no group offers. The accepted
 * changes must move each account to the group with the matching leverage, send one mail in the
 * customer's language and one web notice per customer. A refused answer, an empty answer and a
 * leverage-only update are then checked against the already changed account.
 */
package com.crm.globex.account.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.JobTestBase;
import com.crm.globex.controller.AccountLeverageController;
import com.crm.globex.service.AccountLeverageService;
import com.crm.globex.service.CustomLoginService;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.TextMessage;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * scheduleUpdateLeverageOperationType approval, scheduleAutomaticLeverage send to MT4|5_USER_RECORD_UPDATE,
 * USER_RECORD_LEVERAGE_UPDATE callback (account, mail, notice).
 */
class LeverageChangeJobTest extends JobTestBase {

    @Autowired
    private AccountLeverageController controller;

    @Autowired
    private AccountLeverageService service;

    @Autowired
    private CustomLoginService customLoginService;

    /**
     * Reads the change by its serial through the shared row helper.
     */
    private Map<String, Object> change(String serial) {
        return row("account_leverage_change", serial);
    }

    /**
     * Returns only leverage and group_code, so the result can be compared with a two-entry Map.of.
     */
    private Map<String, Object> account(long login) {
        return jdbc.queryForMap("select leverage, group_code from custom_login where login = ?", login);
    }

    /** The notices sent to the web, by customer number, until those of the given customers are in. */
    private Map<Long, JSONObject> notices(Long... cIds) throws Exception {
        // Each receive waits at most five seconds. The loop therefore stops once every asked-for
        // customer has a notice, or when the queue stays silent that long. A later notice for the
        // same cId replaces the earlier one.
        jmsTemplate.setReceiveTimeout(5000);
        Map<Long, JSONObject> notices = new HashMap<>();
        TextMessage message;
        while (!notices.keySet().containsAll(List.of(cIds))
                && (message = (TextMessage) jmsTemplate.receive("WEB_NOTICE_PUT_RECORD")) != null) {
            JSONObject body = JSON.parseObject(message.getText());
            notices.put(body.getLong("cId"), body);
        }
        return notices;
    }

    @Test
    void changesLeverageOfApprovedAccounts() throws Exception {
        // sys_email_template is cleared too, so only the two templates below can be used for
        // mails.
        clear("account_leverage_change", "custom_login", "custom_info", "custom_group", "user_info", "sys_email_template");
        jdbc.update("insert into custom_info (id, c_id, name, name_en, email, country) values"
                + " (71, 9071, 'Ann Lee', 'Ann Lee', 'ann@example.com', 'GB'), (72, 9072, '张三', '', 'zhang@example.com', 'CN')");
        jdbc.update("insert into user_info (id, comment) values (5, 'IB5')");
        jdbc.update("insert into custom_login (custom_id, c_id, agent_id, login, platform, type, com_point, pos, hide, currency,"
                + " leverage, group_type, group_code) values (71, 9071, 5, 7101, 'MT4', 1, 0, 0, 0, 'USD', 100, 1, 'G4-100'),"
                + " (72, 9072, null, 7102, 'MT5', 1, 0, 0, 0, 'USD', 100, 1, 'G5-100')");
        jdbc.update("insert into custom_group (code, platform, type, com_point, pos, hide, currency, leverage, group_type) values"
                + " ('G4-200', 'MT4', 1, 0, 0, 0, 'USD', 200, 1), ('G5-500', 'MT5', 1, 0, 0, 0, 'USD', 500, 1)");
        // The _EN template is expected for the GB customer and the _CN one for the CN customer, as
        // the mail checks below show.
        template("ACCOUNT_LEVERAGE_UPDATE_COMPLETE_SEND_EN", "Leverage V_LOGIN_V",
                "V_NAME_V V_PLATFORM_V V_LEVERAGE_OLD_V to V_LEVERAGE_V");
        template("ACCOUNT_LEVERAGE_UPDATE_COMPLETE_SEND_CN", "杠杆 V_LOGIN_V",
                "V_NAME_V V_PLATFORM_V V_LEVERAGE_OLD_V 至 V_LEVERAGE_V");
        // Every change starts from old leverage 100 at status 0; only login, platform, new
        // leverage and serial vary.
        String insert = "insert into account_leverage_change (custom_id, c_id, login, platform, old_leverage, new_leverage, serial, status)"
                + " values (?, ?, ?, ?, 100, ?, ?, 0)";
        jdbc.update(insert, 71, 9071, 7101, "MT4", 200, "LEV-1");
        jdbc.update(insert, 72, 9072, 7102, "MT5", 500, "LEV-2");
        // LEV-3 puts customer 71 on login 7102, which the seed gives to customer 72.
        jdbc.update(insert, 71, 9071, 7102, "MT5", 200, "LEV-3");
        // LEV-4 asks for 300, and neither seeded group offers 300 on MT4.
        jdbc.update(insert, 71, 9071, 7101, "MT4", 300, "LEV-4");

        // With the switch at 0, a run leaves operation_type null on all four rows.
        config("AUTOMATIC_LEVERAGE_CONFIG", "0");
        controller.scheduleUpdateLeverage();
        assertEquals(4L, value(Long.class, "select count(*) from account_leverage_change where operation_type is null"));

        config("AUTOMATIC_LEVERAGE_CONFIG", "1");
        // Five runs give each change room to be both approved and sent; the checks below look only
        // at the end state.
        for (int i = 0; i < 5; i++) {
            controller.scheduleUpdateLeverage();
        }
        await("both changes done", () -> Integer.valueOf(3).equals(change("LEV-1").get("leverage_status"))
                && Integer.valueOf(3).equals(change("LEV-2").get("leverage_status")));
        // Each account lands in the group whose leverage equals the new one: 200 on MT4 gives
        // G4-200, and 500 on MT5 gives G5-500.
        assertEquals(Map.of("leverage", 200, "group_code", "G4-200"), account(7101));
        assertEquals(Map.of("leverage", 500, "group_code", "G5-500"), account(7102));
        // another customer's login is refused (102); a leverage without a group is refused when sent (103)
        assertEquals(2, change("LEV-3").get("status"));
        assertEquals("102", change("LEV-3").get("approve_desc"));
        assertEquals(2, change("LEV-4").get("status"));
        assertEquals("103", change("LEV-4").get("approve_desc"));
        assertEquals(0, change("LEV-4").get("leverage_status"));

        // Exactly two mails are expected, one per accepted change; the two refused rows send none.
        await("two mails", () -> mail.getReceivedMessages().length == 2);
        for (MimeMessage message : mail.getReceivedMessages()) {
            String to = message.getRecipients(Message.RecipientType.TO)[0].toString();
            String body = GreenMailUtil.getBody(message).trim();
            if (to.equals("ann@example.com")) {
                assertEquals("Leverage 7101", message.getSubject());
                // The English body fills name, platform, old and new leverage in template order,
                // for example 'Ann Lee MT4 100 to 200'.
                assertEquals("Ann Lee MT4 100 to 200", body);
            } else {
                assertEquals("zhang@example.com", to);
                assertEquals("杠杆 7102", message.getSubject());
                // For the Chinese mail only platform and old leverage are checked, not the name.
                assertTrue(body.contains("MT5 100"), body);
            }
        }
        // Each customer's notice carries the mail recipient in sysEmailSendEntity.users.
        Map<Long, JSONObject> notices = notices(9071L, 9072L);
        assertEquals("ann@example.com", notices.get(9071L).getJSONObject("sysEmailSendEntity").getString("users"));
        assertEquals("zhang@example.com", notices.get(9072L).getJSONObject("sysEmailSendEntity").getString("users"));

        // a refused answer leaves the account as it is and puts the change back to pending
        jdbc.update(insert, 71, 9071, 7101, "MT4", 400, "LEV-5");
        // LEV-5 is forced into the sent state so that the answer below has an open change to
        // close.
        jdbc.update("update account_leverage_change set status = 1, operation_type = 1, leverage_status = 1 where serial = 'LEV-5'");
        // Code 500 is the refusal here. The account must keep 200 and G4-200, and the mail count
        // stays at 2.
        answer("USER_RECORD_UPDATE_CALLBACK", 500, "{\"serial\":\"LEV-5\",\"login\":7101,\"leverage\":400,\"group\":\"G4-400\","
                + "\"routeType\":\"USER_RECORD_LEVERAGE_UPDATE\"}");
        await("change back to pending", () -> Integer.valueOf(0).equals(change("LEV-5").get("leverage_status")));
        assertEquals(Map.of("leverage", 200, "group_code", "G4-200"), account(7101));
        assertEquals(2, mail.getReceivedMessages().length);
        // an answer without data names no change: it is only logged
        service.callbackAutomaticLeverage(null);
        service.callbackAutomaticLeverage(noData(AccountUpdateCallbackEntity.class));

        // a new leverage alone keeps the account's group
        CustomLoginUpdateLeverageByLoginEntity leverageOnly = new CustomLoginUpdateLeverageByLoginEntity();
        // No group is set, so the update changes leverage to 300 while group_code stays G4-200.
        leverageOnly.setLogin(7101L);
        leverageOnly.setLeverage(300);
        customLoginService.update(leverageOnly);
        assertEquals(Map.of("leverage", 300, "group_code", "G4-200"), account(7101));
    }
}
