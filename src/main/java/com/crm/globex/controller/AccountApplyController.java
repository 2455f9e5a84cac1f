/*
 * Runs the account-application jobs every ten seconds, counted from the end of the previous run:
 * first the operation-type update, then the automatic account step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountApplyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/apply")
public class AccountApplyController {

    @Autowired
    private AccountApplyService accountApplyService;

    /**
     * 账户申请 定时任务扫描 10s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleUpdateAccount() throws Exception {
        // Each step has its own try block, so a failure in the first still lets the second run;
        // errors are only printed and never rethrown to the scheduler.
        try {
            accountApplyService.scheduleUpdateAccountOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountApplyService.scheduleAutomaticAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
