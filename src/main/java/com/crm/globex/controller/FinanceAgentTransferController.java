/*
 * Every twenty seconds after the last run ends, processes agent transfers in three steps: the
 * operation-type update, then the withdrawal side, then the deposit side.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceAgentTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/agent/transfer")
public class FinanceAgentTransferController {
    @Autowired
    private FinanceAgentTransferService financeAgentTransferService;

    /**
     * 渠道转账 20s扫描一次
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 20)
    public void scheduleUpdateTransfer() throws Exception {
        // 修改操作类型信息
        try {
            // Each step is wrapped on its own, so a failing update or withdrawal step does not
            // stop the later steps in this run, and the order of the steps stays fixed.
            financeAgentTransferService.scheduleUpdateTransferOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 提款信息
        try {
            financeAgentTransferService.scheduleAutomaticTransferWithdraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 存款信息
        try {
            financeAgentTransferService.scheduleAutomaticTransferDeposit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
