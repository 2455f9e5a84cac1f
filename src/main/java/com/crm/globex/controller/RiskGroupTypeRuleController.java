/*
 * Schedules two rule jobs on independent timers. The login-type rule job runs every five minutes
 * and the group-type rule job runs every minute. Each method delegates to its own service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskGroupTypeGroupRuleService;
import com.crm.globex.service.RiskGroupTypeLoginRuleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/group/type/rule")
public class RiskGroupTypeRuleController {

    @Autowired
    private RiskGroupTypeLoginRuleService riskGroupTypeLoginRuleService;

    @Autowired
    private RiskGroupTypeGroupRuleService riskGroupTypeGroupRuleService;

    /**
     * 1000 * 60 * 5 = 300 000 ms, so five minutes pass between the end of one run and the start of
     * the next.
     */
    @Scheduled(fixedDelay = 1000 * 60 * 5)
    public void scheduleGroupTypeRule() throws Exception {
        riskGroupTypeLoginRuleService.scheduleGroupTypeRule();
    }

    /**
     * Both services expose a method named scheduleGroupTypeRule. This one calls the group-rule
     * service on a 60 000 ms delay, and its exceptions are not caught here.
     */
    @Scheduled(fixedDelay = 1000 * 60)
    public void scheduleGroupTypeGroupRule() throws Exception {
        riskGroupTypeGroupRuleService.scheduleGroupTypeRule();
    }
}
