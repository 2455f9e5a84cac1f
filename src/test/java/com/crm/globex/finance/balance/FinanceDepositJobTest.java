package com.crm.globex.finance.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Pay3StandIn;

/**
 * Deposit approval (scheduleUpdateDepositOperationType, with the PAY3 order check), sending (scheduleAutomaticDeposit)
 * and booking of approved deposits (callbackAutomaticAmount).
 */
class FinanceDepositJobTest extends BalanceJobTestBase {

    private static final String SECRET = "f1-pay3-api-secret-32-bytes-long";
    /**
     * The same value is stored as FINANCE_PROPERTY_KEY and used as the AES key in property(). Its
     * 16 bytes make it an AES-128 key.
     */
    private static final String PROPERTY_KEY = "f1-property-key!";
    private static Pay3StandIn pay3;

    @BeforeAll
    static void startPay3() throws Exception {
        pay3 = new Pay3StandIn(0, SECRET);
        pay3.start();
    }

    @AfterAll
    static void stopPay3() {
        pay3.stop();
    }

    /** The channel property, AES-encrypted with the FINANCE_PROPERTY_KEY value. */
    private static String property() throws Exception {
        JSONObject p = new JSONObject();
        p.put("apiSecret", SECRET);
        p.put("baseUrl", pay3.getBaseUrl());
        p.put("tokenUrl", Pay3StandIn.TOKEN_URL);
        p.put("queryOrdeUrlr", Pay3StandIn.QUERY_ORDER_URL);
        p.put("payType", List.of(Map.of("bankCode", "B1", "clientId", "client-f1")));
        // ECB with PKCS5 padding, then Base64. The job has to decrypt this with the configured
        // FINANCE_PROPERTY_KEY to find the gateway settings.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PROPERTY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(p.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The gateway's callback body: a JWT signed with the secret. */
    private static String callback(String order, String status, String secret) {
        // The JWT carries the order id as requestId and the status under data.orderStatus. Signing
        // with a different secret is how the forged callback of P-FORGED is built.
        return "{\"payload\":\"" + Jwts.builder().claim("requestId", order).claim("type", "pay3-sdk-transaction-status")
                .claim("data", Map.of("orderStatus", status)).signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact() + "\"}";
    }

    /**
     * Every applied deposit is for login 8001 on MT4 with amount 100, bank code B1 and status 0.
     * Only pay type, callback status, validation queue, property and callback data vary.
     */
    private void applied(String serial, String payType, int callbackStatus, String validateMq, String property, String callbackData) {
        insert("finance_deposit", "serial, login, platform, pay_type, bank_code, status, callback_status, callback_validate_mq, "
                + "remittance_channel_property, callback_data, amount, deposit_amount", serial, 8001, "MT4", payType, "B1", 0,
                callbackStatus, validateMq, property, callbackData, 100, 100);
    }

    @Test
    void approvesDepositsWhosePaymentIsConfirmed() throws Exception {
        config("FINANCE_PROPERTY_KEY", PROPERTY_KEY);
        pay3.putOrder("O-OK", "COMPLETED", new BigDecimal("100"));
        pay3.putOrder("O-FAILED", "FAILED", new BigDecimal("100"));
        pay3.putOrder("O-FORGED", "COMPLETED", new BigDecimal("100"));
        String property = property();
        applied("P-OK", "PAY3_PAY_KEY", 1, "PAY3_VALIDATE", property, callback("O-OK", "COMPLETED", SECRET));
        applied("P-FAILED", "PAY3_PAY_KEY", 1, "PAY3_VALIDATE", property, callback("O-FAILED", "COMPLETED", SECRET));
        applied("P-FORGED", "PAY3_PAY_KEY", 1, "PAY3_VALIDATE", property,
                callback("O-FORGED", "COMPLETED", "another-secret-of-thirty-two-byt"));
        applied("BANK", "BANK_PAY", 1, "BANK_VALIDATE", null, null);
        applied("TELEGRAPHIC", "UNION_PAY_TELEGRAPHIC", 1, null, null, null);
        applied("UNPAID", "BANK_PAY", 0, null, null, null);

        // With the switch at 'off', an approval run leaves operation_type null.
        config("AUTOMATIC_DEPOSIT_CONFIG", "off");
        controller.scheduleOperationType();
        assertNull(number("finance_deposit", "operation_type", "BANK"));

        config("AUTOMATIC_DEPOSIT_CONFIG", "1");
        // Six runs give each of the six deposits room to be handled; the checks look only at the
        // end state.
        for (int i = 0; i < 6; i++) {
            controller.scheduleOperationType();
        }
        for (String serial : List.of("P-OK", "BANK")) {
            Map<String, Object> row = row("finance_deposit", serial);
            // Accepted deposits get status 1, operation_type 1 and deposit_status 0, ready for
            // sending, with approve_user -1 and code 100.
            assertEquals(List.of(1, 1, 0, -1L, "100"), Arrays.asList(row.get("status"), row.get("operation_type"), row.get("deposit_status"),
                    row.get("approve_user"), row.get("approve_desc")), serial);
        }
        for (String serial : List.of("P-FAILED", "P-FORGED")) {
            Map<String, Object> row = row("finance_deposit", serial);
            // Failed and forged payments stay at status 0 but get callback_status 2 and
            // approve_user -1, and remain without operation_type.
            assertEquals(List.of(0, 2, -1L), Arrays.asList(row.get("status"), row.get("callback_status"), row.get("approve_user")), serial);
            assertNull(row.get("operation_type"), serial);
        }
        for (String serial : List.of("TELEGRAPHIC", "UNPAID")) {
            // Telegraphic deposits and unpaid ones (callback_status 0) get no approve_user, so
            // approval never touched them.
            assertNull(text("finance_deposit", "approve_user", serial), serial);
        }
    }

    /**
     * Builds a deposit that is ready to send, with c_id derived as customId + 1000 (81 gives
     * 1081). The extra column/value pairs are written afterwards through set.
     */
    private void approved(String serial, long login, String platform, long customId, String amount, Object... more) {
        insert("finance_deposit", "serial, login, platform, custom_id, c_id, amount, deposit_amount, deposit_currency, status, "
                + "operation_type, callback_status, deposit_status, pay_type, remittance_channel_en_name", serial, login, platform,
                customId, customId + 1000, amount, amount, "USD", 1, 1, 1, 0, "CARD_PAY", "Card");
        set("finance_deposit", serial, more);
    }

    @Test
    void sendsApprovedDepositsAndBooksTheManagerAnswer() throws Exception {
        clear("custom_info", "custom_login", "custom_login_operate_record", "user_info", "sys_remittance_channel");
        template("CUSTOM_FINANCE_DEPOSIT_NOTICE_NAME_EN", "Deposit EN", "login V_LOGIN_V amount V_DEPOSIT_AMOUNT_V serial V_SERIAL_V");
        template("CUSTOM_FINANCE_DEPOSIT_NOTICE_NAME_CN", "Deposit CN", "V_LOGIN_V");
        template("SALES_CUSTOM_DEPOSIT_SUCCESS_EN", "Sales EN", "V_LOGIN_V");
        customer(81, 1081, 8101, "MT4", "c81@f1.test", "GB");
        customer(82, 1082, 8102, "MT5", "c82@f1.test", "CN");
        // Agent 9001 points to sales user 9002, whose email gets the sales mail for D-MT4.
        insert("user_info", "id, sales_id", 9001, 9002);
        insert("user_info", "id, email", 9002, "sales@f1.test");
        insert("sys_remittance_channel", "code, type", "USDT_PAY", 3);
        // D-MT4 is the only deposit with activity flags, the type-3 channel USDT_PAY and
        // login_type 2, which the queue checks at the end depend on.
        approved("D-MT4", 8101, "MT4", 81, "1234.5", "server", "S1", "activity_deposit", 1, "activity_status", 1, "pay_type", "USDT_PAY",
                "login_type", 2, "agent_id", 9001, "country", "GB", "remittance_channel_en_name", "USDT");
        approved("D-MT5", 8102, "MT5", 82, "300");
        // callback_validate 1 holds D-CHECKING back: it must stay at deposit_status 0.
        approved("D-CHECKING", 8101, "MT4", 81, "50", "callback_validate", 1);
        approved("D-NO-LOGIN", 0, "MT4", 81, "70");
        // Emptying these queues first means the later drains see only messages from this run.
        drain("CUSTOM_ACTIVITY_LIMITED_REQUITE");
        drain("WEB_NOTICE_PUT_RECORD");

        for (int i = 0; i < 3; i++) {
            controller.schedule();
        }
        await("deposits booked", () -> Integer.valueOf(3).equals(number("finance_deposit", "deposit_status", "D-MT4"))
                && Integer.valueOf(3).equals(number("finance_deposit", "deposit_status", "D-MT5")));
        // the manager refuses a deposit without login: it goes back to pending, to be sent again
        await("refused deposit pending", () -> Integer.valueOf(0).equals(number("finance_deposit", "deposit_status", "D-NO-LOGIN")));
        assertNull(text("finance_deposit", "deposit_ticket", "D-NO-LOGIN"));
        assertEquals(0, number("finance_deposit", "deposit_status", "D-CHECKING"));
        Map.of("D-MT4", 8101, "D-MT5", 8102).forEach((serial, login) -> {
            assertNotNull(text("finance_deposit", "deposit_ticket", serial));
            // Booking raises the login's cumulative_amount to the deposit amount. Each login here
            // has one booked deposit, so the two are equal.
            assertEquals(row("finance_deposit", serial).get("deposit_amount"),
                    value(BigDecimal.class, "select cumulative_amount from custom_login where login = ?", login));
        });
        // The activity deposit moves from activity_status 1 to 2.
        assertEquals(2, number("finance_deposit", "activity_status", "D-MT4"));

        Map<String, Object> record = row("custom_login_operate_record", "D-MT4");
        // The operate record is type 1, with c_id taken from the deposit and a note that starts
        // with the channel's English name, USDT.
        assertEquals(List.of(1, 8101L, 1081L, "USDT通道入金"), Arrays.asList(record.get("type"), record.get("login"), record.get("c_id"),
                record.get("note")));
        assertEquals(1, value(Long.class, "select count(*) from custom_login_operate_record where serial = 'D-MT5'"));
        // The refused deposit leaves no operate record.
        assertEquals(0, value(Long.class, "select count(*) from custom_login_operate_record where serial = 'D-NO-LOGIN'"));

        await("mails", () -> mail.getReceivedMessages().length >= 3);
        Map<String, String> mails = mails();
        // The amount 1234.5 appears with two decimals, 1234.50.
        assertTrue(mails.get("c81@f1.test").matches("Deposit EN \\| login 8101 amount 1234.50 serial D-MT4\\s*"), mails.toString());
        assertTrue(mails.get("c82@f1.test").startsWith("Deposit CN"), mails.toString());
        assertTrue(mails.get("sales@f1.test").startsWith("Sales EN"), mails.toString());
        // Exactly three recipients: the two customers and the sales contact.
        assertEquals(3, mails.size());
        List<JSONObject> notices = drain("WEB_NOTICE_PUT_RECORD");
        // One web notice per booked deposit, sorted by cId.
        assertEquals(List.of(1081L, 1082L), notices.stream().map(n -> n.getLong("cId")).sorted().toList());

        // only the activity deposit of a type-3 channel and login type 2 asks for these
        for (String queue : List.of("RISK_REVOKE_CREDIT_RULE_LOGIN", "CUSTOM_ACTIVITY_DEPOSIT_GIVE_DEPOSIT", "CUSTOM_ACTIVITY_UCOIN_REWARD")) {
            assertEquals(List.of(8101L), drain(queue).stream().map(m -> m.getLong("login")).toList(), queue);
        }
        List<JSONObject> rewards = drain("CUSTOM_ACTIVITY_LIMITED_REQUITE");
        // The limited-reward queue must also hold D-MT5, which has no activity flags.
        assertTrue(rewards.stream().anyMatch(r -> "D-MT5".equals(r.getString("serial"))), rewards.toString());
    }
}
