package com.crm.globex.risk.close;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.RiskLoginValidController;
import com.crm.globex.service.RiskLoginValidService;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Read-only after a risk close: scheduleLoginValid sends every pending request, the USER_ENABLE_READ_ONLY_UPDATE callback closes it. */
class RiskLoginValidJobTest extends JobTestBase {

    @Autowired
    private RiskLoginValidController controller;

    @Autowired
    private RiskLoginValidService service;

    private Integer status(String serial) {
        return value(Integer.class, "select status from risk_login_valid where serial = ?", serial);
    }

    @Test
    void makesLoginsReadOnly() throws Exception {
        clear("risk_login_valid");
        jdbc.update("insert into risk_login_valid (serial, login, platform, valid, status) values "
                + "('V7501', 7501, 'MT4', 0, 0), ('V7502', 7502, 'MT5', 0, 0), ('V7503', 0, 'MT4', 0, 0), ('V7504', 7504, 'MT4', 0, 1)");
        // enough rows that early answers come back while the run is still sending
        for (int i = 10; i < 40; i++) {
            jdbc.update("insert into risk_login_valid (serial, login, platform, valid, status) values (?, ?, 'MT4', 0, 0)", "V75" + i, 7500 + i);
        }

        String requests = seenByManager(() -> {
            controller.scheduleLoginValid();
            await("done", () -> DONE.equals(status("V7501"))
                    && DONE.equals(status("V7502"))
                    && value(Integer.class, "select count(*) from risk_login_valid where login > 7509 and status = 3") == 30);
        });
        assertTrue(requests.contains("MT5_USER_RECORD_UPDATE {\"login\":7502,\"routeType\":\"USER_ENABLE_READ_ONLY_UPDATE\",\"serial\":\"V7502\",\"valid\":0}"));
        // a request without a login is refused by the manager and goes back to pending
        await("refused", () -> managerError("USER_ENABLE_READ_ONLY_UPDATE", 500, "V7503"));
        assertEquals(PEND, status("V7503"));
        // one already sent is not sent again
        assertEquals(PROC, status("V7504"));
        assertFalse(requests.contains("V7504"));
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        service.callback(null);
        service.callback(noData(AccountUpdateCallbackEntity.class));
    }
}
