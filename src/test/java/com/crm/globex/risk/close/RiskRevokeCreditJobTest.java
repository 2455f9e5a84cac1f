/*
 * Exercises the credit revoke jobs against the test database and the manager. Rule rows in
 * risk_revoke_credit_rule_login make scheduleRevokeCredit open pending rows in
 * risk_revoke_credit_record. scheduleRevokeRecord then sends or settles those rows, and the
 * manager's answers close them. Every test starts from the tables emptied in setUp. status reads
 * revoke_status by login, and the assertNull checks expect null when a login has no record.
 */
package com.crm.globex.risk.close;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.RiskRevokeCreditRecordController;
import com.crm.globex.controller.RiskRevokeCreditRuleController;
import com.crm.globex.service.RiskRevokeCreditRecordService;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Revoking credit: scheduleRevokeCredit picks the logins, scheduleRevokeRecord sends one record per run, callbackRevoke closes it. */
class RiskRevokeCreditJobTest extends JobTestBase {

    @Autowired
    private RiskRevokeCreditRuleController ruleController;

    @Autowired
    private RiskRevokeCreditRecordService service;

    @Autowired
    private RiskRevokeCreditRecordController recordController;

    /**
     * Empties the rule, record and account tables so logins of one test leave no rows for the
     * other.
     */
    @BeforeEach
    void setUp() {
        clear("risk_revoke_credit_rule_login", "risk_revoke_credit_record", "mt4_users", "mt5_users", "mt5_accounts");
    }

    private Integer status(long login) {
        return value(Integer.class, "select revoke_status from risk_revoke_credit_record where login = ?", login);
    }

    /**
     * Each rule carries ratio 20, the percentage the first test's worked comment compares own
     * funds against.
     */
    private void rule(long login, String platform) {
        jdbc.update("insert into risk_revoke_credit_rule_login (login, platform, ratio) values (?, ?, 20)", login, platform);
    }

    private void record(long login, Integer status) {
        jdbc.update("insert into risk_revoke_credit_record (serial, login, platform, revoke_status) values (?, ?, 'MT4', ?)",
                "R" + login, login, status);
    }

    @Test
    void revokesCreditOfLoginsWhoseOwnFundsAreSpent() throws Exception {
        rule(7601, "MT4");
        mt4(7601, 20, 100, 120, 0);  // own funds 20 <= 20 % of 100
        rule(7602, "MT4");
        // 7602 has own funds 21, one above 20 % of its credit 100, so no record is expected for
        // it.
        mt4(7602, 21, 100, 121, 0);
        rule(7603, "MT5");
        mt5(7603, 0, 50.5, 40, 0, -10.5);
        rule(7604, "MT4");
        mt4(7604, 0, 100, 100, 0);
        record(7604, PROC);          // already being revoked
        rule(7605, "MT4");
        mt4(7605, 0, 0, 0, 0);       // no credit left

        ruleController.scheduleRevokeCredit();
        // The second run checks that a rule already turned into a record gains no duplicate row,
        // and neither does 7604's record in progress.
        ruleController.scheduleRevokeCredit();
        assertEquals(PEND, status(7601));
        assertEquals(PEND, status(7603));
        assertNull(status(7602));
        assertNull(status(7605));
        assertEquals(1, value(Integer.class, "select count(*) from risk_revoke_credit_record where login = 7604"));

        String requests = seenByManager(() -> {
            // Two runs are needed because each run sends one record and two are pending.
            recordController.scheduleRevokeRecord();
            recordController.scheduleRevokeRecord();
            await("revoked", () -> DONE.equals(status(7601)) && DONE.equals(status(7603)));
        });
        // the whole credit goes out: a credit (type 2) of minus the credit
        assertTrue(requests.matches("(?s).*MT4_TRADE_TRANS_INFO \\{\"amount\":-100\\.0,[^\n]*\"login\":7601,[^\n]*\"type\":2}.*"), requests);
        // (?s) lets .* cross lines while [^\n]* keeps each field inside the one printed request;
        // as with 7601, the amount is minus the whole credit, here -50.5.
        assertTrue(requests.matches("(?s).*MT5_TRADE_TRANS_INFO \\{\"amount\":-50\\.5,[^\n]*\"login\":7603,.*"));
        // The stored amount is the positive credit, checked with compareTo so a difference in
        // scale, such as 100 against 100.00, does not matter.
        assertEquals(0, new BigDecimal("100").compareTo(value(BigDecimal.class, "select amount from risk_revoke_credit_record where login = 7601")));
        assertEquals(0, new BigDecimal("50.5").compareTo(value(BigDecimal.class, "select amount from risk_revoke_credit_record where login = 7603")));
        // The sent record keeps a positive ticket, unlike 7702 in the next test, which is settled
        // without one.
        assertTrue(value(Long.class, "select ticket from risk_revoke_credit_record where login = 7601") > 0);
    }

    @Test
    void settlesRecordsThatCannotOrNeedNotBeSent() throws Exception {
        record(7701, PEND);         // no account
        record(7702, PEND);
        mt4(7702, 30, 0, 30, 0);    // credit already gone
        record(7703, PROC);

        // Two runs cover the two pending records 7701 and 7702, one per run; 7703 is already in
        // progress and is not sent.
        recordController.scheduleRevokeRecord();
        recordController.scheduleRevokeRecord();
        assertEquals(FAIL, status(7701));
        assertEquals(DONE, status(7702));
        assertNull(value(Long.class, "select ticket from risk_revoke_credit_record where login = 7702"));

        // A refused answer (code 500) for the record in progress puts it back to pending and is
        // logged as a manager error under its route type.
        answer("TRADE_TRANS_INFO_CALLBACK", 500, "{\"serial\":\"R7703\",\"login\":7703,\"type\":2,\"amount\":-5,"
                + "\"routeType\":\"TRADE_TRANS_REVOKE_CREDIT_INFO\"}");
        await("refused", () -> PEND.equals(status(7703)));
        assertTrue(managerError("TRADE_TRANS_REVOKE_CREDIT_INFO", 500, "R7703"));
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        // A null answer and one without data must both return without throwing.
        service.callbackRevoke(null);
        service.callbackRevoke(noData(FinanceCallbackEntity.class));
    }
}
