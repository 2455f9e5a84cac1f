/*
 * Every thirty seconds after the previous run ends, updates the operation type of deal-password
 * change records and then runs the automatic change step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AccountDealPasswordChangeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/account/deal/password/change")
public class AccountDealPasswordChangeController {
    @Autowired
    private AccountDealPasswordChangeService accountDealPasswordChangeService;

    /**
     * 账户交易密码 修改 定时任务扫描 30s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleUpdateDealChange() throws Exception {
        // Separate try blocks let the automatic step run even when the update step throws; the
        // scheduler never sees either exception.
        try {
            accountDealPasswordChangeService.scheduleUpdateDealChangeOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            accountDealPasswordChangeService.scheduleAutomaticDealChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
