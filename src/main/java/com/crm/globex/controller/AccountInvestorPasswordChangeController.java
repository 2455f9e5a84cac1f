/*
 * On a thirty-second fixed delay, runs the investor-password change jobs: the operation-type
 * update first, then the automatic change step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountInvestorPasswordChangeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/investor/password/change")
public class AccountInvestorPasswordChangeController {

    @Autowired
    private AccountInvestorPasswordChangeService accountInvestorPasswordChangeService;

    /**
     * 账户只读密码 修改 定时任务扫描
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleUpdateInvestorPasswordChange() throws Exception {
        // Each call has its own try block, so an exception from the update does not stop the
        // automatic step, and neither exception is passed on to the scheduler.
        try {
            accountInvestorPasswordChangeService.scheduleUpdateInvestorPasswordChangeOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountInvestorPasswordChangeService.scheduleAutomaticInvestorPasswordChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
