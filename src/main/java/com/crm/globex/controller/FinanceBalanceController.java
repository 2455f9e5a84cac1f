/*
 * Runs the balance jobs as two fixed-delay tasks, each waiting twenty seconds after its own last
 * run. scheduleOperationType updates operation types for deposits, withdrawals, transfers and
 * custom transfers. schedule runs the automatic deposit, withdrawal, transfer and custom-transfer
 * steps, and then the withdrawal payment step. Both tasks share the same three services.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceBalancePayService;
import com.crm.globex.service.FinanceBalanceService;
import com.crm.globex.service.FinanceCustomTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/balance")
public class FinanceBalanceController {

    @Autowired
    private FinanceBalanceService financeBalanceService;
    @Autowired
    private FinanceCustomTransferService financeCustomTransferService;
    @Autowired
    private FinanceBalancePayService financeBalancePayService;

    /**
     * 修改操作类型信息 20s进行扫描操作一次
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 20)
    public void scheduleOperationType() throws Exception {
        // 修改存款操作类型信息
        try {
            // Each of the four updates has its own try block, so one failing type does not hold
            // back the rest; errors are only printed.
            financeBalanceService.scheduleUpdateDepositOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 修改取款操作类型信息
        try {
            financeBalanceService.scheduleUpdateWithdrawOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 修改转账操作类型信息
        try {
            financeBalanceService.scheduleUpdateTransferOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 渠道转账
        try {
            financeCustomTransferService.scheduleUpdateTransferOperationType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 出入金定时任务 20s扫描一次
     * @throws Exception 
     * 
     */
    @Scheduled(fixedDelay = 1000 * 20)
    public void schedule() throws Exception {
        // 修改存款信息
        try {
            // The six steps run in this fixed order, each isolated, so an exception skips only
            // that step for this run.
            financeBalanceService.scheduleAutomaticDeposit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 修改提款信息
        try {
            financeBalanceService.scheduleAutomaticWithdraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 修改转账提款信息
        try {
            // The transfer is handled as its withdrawal side before its deposit side, in the same
            // order as the agent transfer job.
            financeBalanceService.scheduleAutomaticTransferWithdraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 修改转账存款信息
        try {
            financeBalanceService.scheduleAutomaticTransferDeposit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 渠道转账信息
        try {
            financeCustomTransferService.scheduleAutomaticTransfer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 出金支付
        try {
            // The payment step runs last, after every deposit, withdrawal and transfer step of the
            // same run has been attempted.
            financeBalancePayService.scheduleAutomatic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
