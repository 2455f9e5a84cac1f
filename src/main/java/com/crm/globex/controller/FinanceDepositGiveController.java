/*
 * Runs the deposit-give job on a twenty-second fixed delay, counted from the end of the previous
 * run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceDepositGiveService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/deposit/give")
public class FinanceDepositGiveController {
    @Autowired
    private FinanceDepositGiveService financeDepositGiveService;

    /**
     * 存款赠送定时任务
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 20)
    public void scheduleAutomaticDeposit() throws Exception {
        // Without a try block, any exception leaves this run and is handled by Spring's scheduler.
        financeDepositGiveService.scheduleAutomaticDeposit();
    }
}
