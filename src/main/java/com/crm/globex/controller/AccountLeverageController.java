/*
 * Runs the account leverage jobs thirty seconds after each previous run ends: the operation-type
 * update, then the automatic leverage step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountLeverageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/leverage")
public class AccountLeverageController {
    @Autowired
    private AccountLeverageService accountLeverageService;
    
    /**
     * 账户杠杠 定时任务扫描 30s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleUpdateLeverage() throws Exception {
        // Exceptions are caught and printed per step, so the second step runs whatever happens in
        // the first.
        try {
            accountLeverageService.scheduleUpdateLeverageOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountLeverageService.scheduleAutomaticLeverage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
