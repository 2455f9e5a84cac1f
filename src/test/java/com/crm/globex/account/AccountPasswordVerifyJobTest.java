/*
 * Drives the password-verification job end to end. Two requests go onto USER_PASSWORD_VERIFY_ADD,
 * and the test waits until both are stored as pending rows in account_password_verify. It then
 * runs the scheduled verification twice and waits for each row's password_status to reach its
 * final value. Each answer on the callback queue named in the request is read back and must not
 * carry the password. Last, the callback handler is given a null answer and an empty one, and both
 * calls must return without throwing.
 */
package com.crm.globex.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.JobTestBase;
import com.crm.globex.controller.AccountPasswordVerifyController;
import com.crm.globex.service.AccountPasswordVerifyService;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordVerifyCallbackEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** USER_PASSWORD_VERIFY_ADD, accountPasswordVerify, USER_PASSWORD_VERIFY_CALLBACK. */
class AccountPasswordVerifyJobTest extends JobTestBase {

    @Autowired
    private AccountPasswordVerifyController controller;

    @Autowired
    private AccountPasswordVerifyService service;

    /**
     * Reads the password_status of the row for a login; it is null until the queued request has
     * been stored, which the first await relies on.
     */
    private Integer status(long login) {
        return value(Integer.class, "select password_status from account_password_verify where login = ?", login);
    }

    @Test
    void verifiesPasswordsAndAnswersTheCaller() throws Exception {
        clear("account_password_verify");
        jmsTemplate.convertAndSend("USER_PASSWORD_VERIFY_ADD",
                "{\"login\":5001,\"platform\":\"MT4\",\"password\":\"Secret1\",\"callbackMq\":\"VERIFY_DONE\"}");
        jmsTemplate.convertAndSend("USER_PASSWORD_VERIFY_ADD",
                "{\"login\":5002,\"platform\":\"MT5\",\"password\":\"\",\"callbackMq\":\"VERIFY_DONE\"}");
        await("both rows saved", () -> status(5001) != null && status(5002) != null);
        assertEquals(PEND, status(5001));

        // Runs the job twice, and the awaits below accept either row being settled in either pass.
        controller.scheduleAccountPasswordVerify();
        controller.scheduleAccountPasswordVerify();
        await("MT4 row verified", () -> DONE.equals(status(5001)));
        // an empty password is refused by the manager with MT5's -3006
        await("MT5 row rejected", () -> REJ.equals(status(5002)));

        // One answer is expected per request, both on VERIFY_DONE; the password key must be
        // absent, so get returns null and the secret is not echoed back.
        for (int i = 0; i < 2; i++) {
            String answer = receive("VERIFY_DONE");
            assertNotNull(answer);
            JSONObject body = JSON.parseObject(answer);
            assertEquals(null, body.get("password"));
        }

        // an answer without data names no row: it is only logged
        service.callbackAutomaticAccountPasswordVerify(null);
        service.callbackAutomaticAccountPasswordVerify(noData(AccountPasswordVerifyCallbackEntity.class));
    }
}
