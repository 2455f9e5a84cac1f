/*
 * Runs the automatic follow-withdrawal step on a thirty-second fixed delay.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceFollowWithdrawService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/follow/withdraw")
public class FinanceFollowWithdrawController {
    @Autowired
    private FinanceFollowWithdrawService service;

    /**
     * 跟单取款 30s扫描一次
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleUpdateTransfer() throws Exception {
        try {
            // The exception is printed and swallowed, so this run ends quietly and the next one
            // starts thirty seconds later.
            service.scheduleAutomaticWithdraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
