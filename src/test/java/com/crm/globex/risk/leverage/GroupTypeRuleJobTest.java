/*
 * Exercises how group type rules rewrite custom_login. A login rule matches on login and platform,
 * and a group rule matches on group code and platform. Each change writes one row to
 * risk_group_type_record and resets the login's status and status number to 0. Logins start with
 * status 3 and number 2, so state shows at a glance whether a login was touched.
 */
package com.crm.globex.risk.leverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.RiskGroupTypeRuleController;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Group type rules: scheduleGroupTypeRule per login, scheduleGroupTypeGroupRule per group; a changed login is left pending for the resend (scheduleAutomaticLogin). */
class GroupTypeRuleJobTest extends JobTestBase {

    @Autowired
    private RiskGroupTypeRuleController controller;

    @BeforeEach
    void empty() {
        clear("risk_group_type_record", "risk_group_type_login_rule", "risk_group_type_group_rule", "custom_login");
    }

    private void login(long login, String platform, String group, Long type) {
        jdbc.update("insert into custom_login (login, platform, group_code, group_type, login_status, login_status_number)"
                + " values (?, ?, ?, ?, 3, 2)", login, platform, group, type);
    }

    /** group type, login status and status number of a login. */
    private String state(long login) {
        Map<String, Object> row = jdbc.queryForMap("select * from custom_login where login = ?", login);
        return row.get("group_type") + "/" + row.get("login_status") + "/" + row.get("login_status_number");
    }

    /**
     * A null old type prints as '-', so a login that had no group type still yields a comparable
     * line.
     */
    private List<String> records() {
        return jdbc.queryForList("select concat_ws(' ', login, platform, coalesce(group_type_old, '-'), group_type_new)"
                + " from risk_group_type_record order by login", String.class);
    }

    @Test
    void loginRulesSetTheGroupType() throws Exception {
        login(8001, "MT4", "G1", 7L);
        login(8002, "MT4", "G1", 2L);
        login(8003, "MT5", "G1", 7L);
        // 8003 is MT5 against an MT4 rule and 8999 has no login row, so neither may change
        // anything.
        jdbc.update("insert into risk_group_type_login_rule (login, platform, group_type) values"
                + " (8001, 'MT4', 2), (8002, 'MT4', 2), (8003, 'MT4', 2), (8999, 'MT4', 2)");

        controller.scheduleGroupTypeRule();

        // Only 8001 changes, from 7 to 2; 8002 already has type 2 and keeps its status 3/2.
        assertEquals(List.of("8001 MT4 7 2"), records());
        assertEquals("2/0/0", state(8001));
        assertEquals("2/3/2", state(8002));
        assertEquals("7/3/2", state(8003));

        // A second run finds 8001 already at type 2 and writes no new record.
        controller.scheduleGroupTypeRule();
        assertEquals(1, records().size());
    }

    @Test
    void groupRulesSetTheGroupType() throws Exception {
        login(8101, "MT5", "G2", 7L);
        login(8102, "MT5", "G2", null);
        login(8103, "MT5", "G2", 8L);
        login(8104, "MT4", "G2", 7L);
        login(8105, "MT5", "G3", 7L);
        // Only MT5 logins in G2 match: 8104 is MT4 and 8105 is in G3, while 8103 already has type
        // 8 and gets no record.
        jdbc.update("insert into risk_group_type_group_rule (group_code, platform, group_type) values ('G2', 'MT5', 8)");

        controller.scheduleGroupTypeGroupRule();

        assertEquals(List.of("8101 MT5 7 8", "8102 MT5 - 8"), records());
        assertEquals("8/0/0", state(8101));
        assertEquals("8/0/0", state(8102));
        assertEquals("8/3/2", state(8103));
        assertEquals("7/3/2", state(8104));
        assertEquals("7/3/2", state(8105));
    }
}
