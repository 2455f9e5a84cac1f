/*
 * Runs the demo account-application jobs on a ten-second fixed delay in this order: operation-type
 * update, automatic account step, then automatic balance step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountApplyDemoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/apply/demo")
public class AccountApplyDemoController {

    @Autowired
    private AccountApplyDemoService accountApplyDemoService;

    /**
     * 账户申请 定时任务扫描 10s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleUpdateAccount() throws Exception {
        // The three steps sit in separate try blocks, so one failing does not skip the others;
        // exceptions are printed and swallowed.
        try {
            accountApplyDemoService.scheduleUpdateAccountOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountApplyDemoService.scheduleAutomaticAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountApplyDemoService.scheduleAutomaticAccountBalance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
