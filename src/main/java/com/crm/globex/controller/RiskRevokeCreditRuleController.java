/*
 * Applies revoke-credit rules once per run through the rule service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskRevokeCreditRuleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/revoke/credit/rule")
public class RiskRevokeCreditRuleController {

    @Autowired
    private RiskRevokeCreditRuleService riskRevokeCreditRuleService;

    /**
     * The delay is 60 000 ms after each run finishes. Exceptions from scheduleRevokeCredit are not
     * caught in this method.
     */
    @Scheduled(fixedDelay = 1000 * 60)
    public void scheduleRevokeCredit() throws Exception {
        riskRevokeCreditRuleService.scheduleRevokeCredit();
    }
}
