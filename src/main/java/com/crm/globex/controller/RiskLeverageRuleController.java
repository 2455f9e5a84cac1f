/*
 * Applies leverage rules on a 30-second fixed delay by calling the rule service once per run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskLeverageRuleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/leverage/rule")
public class RiskLeverageRuleController {

    @Autowired
    private RiskLeverageRuleService riskLeverageRuleService;

    /**
     * 1000 * 30 is 30 000 ms. An exception from the service is not caught here and passes to the
     * scheduler.
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleLeverageRule() throws Exception {
        riskLeverageRuleService.scheduleLeverageRule();
    }
}
