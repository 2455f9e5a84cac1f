/*
 * Every ten seconds after the previous run ends, updates the operation type of follow transfers
 * and then runs the automatic transfer step.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceFollowTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/follow/transfer")
public class FinanceFollowTransferController {
    @Autowired
    private FinanceFollowTransferService service;

    /**
     * 跟单转账 10s扫描一次
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleUpdateTransfer() throws Exception {
        // 修改操作类型信息
        try {
            service.scheduleUpdateTransferOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This second try block lets the automatic step run even when the update step threw, and
        // neither exception reaches the scheduler.
        try {
            service.scheduleAutomaticTransfer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
