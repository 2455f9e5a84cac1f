/*
 * Thirty seconds after each run finishes, advances deal-password reset records by first updating
 * their operation type and then running the automatic reset step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountDealPasswordResetService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/deal/password/reset")
public class AccountDealPasswordResetController {

    @Autowired
    private AccountDealPasswordResetService accountDealPasswordResetService;

    /**
     * 账户交易密码 重置 定时任务扫描 30s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleUpdateDealRest() throws Exception {
        // Failures are printed and swallowed per step, so the reset step still runs when the
        // update step fails.
        try {
            accountDealPasswordResetService.scheduleUpdateDealRestOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountDealPasswordResetService.scheduleAutomaticDealRest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
