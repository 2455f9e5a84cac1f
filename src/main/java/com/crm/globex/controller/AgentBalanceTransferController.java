/*
 * Runs the agent balance transfer job on a twenty-second fixed delay, counted from the end of the
 * previous run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.AgentBalanceTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/balance/transfer")
public class AgentBalanceTransferController {
    @Autowired
    private AgentBalanceTransferService agentBalanceTransferService;
    
    /**
     * 代理转账定时任务扫描 20s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 20)
    public void scheduleAutomaticDeposit() throws Exception {
        // There is no try block here, so an exception from the service leaves this run and goes to
        // Spring's scheduler instead of being printed by this class.
        agentBalanceTransferService.scheduleAutomaticDeposit();
    }
}
