/*
 * Runs the commission-change schedule against the database and the message broker, then checks
 * what it wrote back. The test seeds two accounts and four applications, puts an open position on
 * 7202, and calls the automatic schedule once. Only approved applications are verified. The one on
 * the flat account copies its point and hide onto custom_login and clears the login status. The
 * one with an open position is refused with code 118 and the account is left alone. An application
 * without a login comes back to trader_status 0, still approved and undecided.
 */
package com.crm.globex.account.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.CustomCommissionApplyController;
import com.crm.globex.service.CustomCommissionApplyService;
import com.crm.rely.backend.core.entity.manager.callback.AccountTradesVerifyCallbackEntity;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * schedule sends approved applications to MT4|5_USER_TRADES_VERIFY; callbackAutomaticAccountTraderVerify passes those
 * without open positions.
 */
class CommissionApplyJobTest extends JobTestBase {

    @Autowired
    private CustomCommissionApplyController controller;

    @Autowired
    private CustomCommissionApplyService service;

    /**
     * Reads the row again on each call, so the await conditions see trader_status as the
     * background handling updates it.
     */
    private Map<String, Object> apply(long id) {
        return jdbc.queryForMap("select * from custom_commission_apply where id = ?", id);
    }

    /**
     * Every application asks for point 1.5 and hide 1 and starts at trader_status 0. The new id is
     * read back as max(id), which holds because the inserts here run one after another.
     */
    private long insert(Long login, String platform, int status) {
        jdbc.update("insert into custom_commission_apply (login, platform, new_point, new_hide, status, trader_status)"
                + " values (?, ?, 1.5, 1, ?, 0)", login, platform, status);
        return value(Long.class, "select max(id) from custom_commission_apply");
    }

    @Test
    void passesApplicationsWithoutOpenPositions() throws Exception {
        clear("custom_commission_apply", "custom_login");
        jdbc.update("insert into custom_login (login, platform, com_point, hide, login_status, login_status_number) values"
                + " (7201, 'MT4', 0, 0, 3, 2), (7202, 'MT5', 0, 0, 3, 2)");
        // the manager holds an open position on 7202
        jmsTemplate.convertAndSend("MT5_IMPORT_TRSDE", "{\"login\":7202,\"routeType\":\"TEST_OPEN\"}");
        // The pause gives the open-position message time to be handled before the schedule runs,
        // so 7202 is not verified as flat.
        Thread.sleep(500);
        long flat = insert(7201L, "MT4", 1);
        long open = insert(7202L, "MT5", 1);
        long unapproved = insert(7201L, "MT4", 0);
        long noLogin = insert(null, "MT4", 1);

        // A single run is enough for both approved applications; the status-0 application must not
        // be sent at all.
        controller.scheduleAutomatic();
        await("verified", () -> Integer.valueOf(3).equals(apply(flat).get("trader_status"))
                && Integer.valueOf(3).equals(apply(open).get("trader_status")));
        assertEquals(1, apply(flat).get("status"));
        // Automatic decisions record -1 as approve_user.
        assertEquals(-1L, apply(flat).get("approve_user"));
        Map<String, Object> account = jdbc.queryForMap("select * from custom_login where login = 7201");
        // The account takes the application's 1.5 and 1, and login_status and login_status_number
        // drop from the seeded 3 and 2 to 0.
        assertEquals(1.5f, account.get("com_point"));
        assertEquals(1, account.get("hide"));
        assertEquals(0, account.get("login_status"));
        assertEquals(0, account.get("login_status_number"));

        // The refusal is status 2 with code 118, and com_point keeps its seeded 0.
        assertEquals(2, apply(open).get("status"));
        assertEquals("118", apply(open).get("approve_desc"));
        assertEquals(0f, jdbc.queryForMap("select * from custom_login where login = 7202").get("com_point"));

        assertEquals(0, apply(unapproved).get("trader_status"));
        // the manager refuses a request without a login: back to pending, undecided
        await("refused one pending", () -> Integer.valueOf(0).equals(apply(noLogin).get("trader_status")));
        assertEquals(1, apply(noLogin).get("status"));
        assertNull(apply(noLogin).get("approve_time"));

        // an answer without data names no application: it is only logged
        service.callbackAutomaticAccountTraderVerify(null);
        service.callbackAutomaticAccountTraderVerify(noData(AccountTradesVerifyCallbackEntity.class));
    }
}
