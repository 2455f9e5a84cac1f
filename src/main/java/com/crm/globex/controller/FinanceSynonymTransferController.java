/*
 * Runs three finance transfer jobs in a fixed order on one timer: the operation-type update, then
 * automatic withdraw, then automatic deposit. Each call sits in its own try block, so a failure in
 * one step does not stop the steps after it.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceSynonymTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/synonym/transfer")
public class FinanceSynonymTransferController {

    @Autowired
    private FinanceSynonymTransferService financeSynonymTransferService;


    /**
     * fixedDelay counts 10 000 ms from the end of one run to the start of the next, so a slow pass
     * pushes the next run back.
     */
    @Scheduled(fixedDelay = 1000 * 10)
    public void scheduleUpdateTransfer() throws Exception {
        try {
            financeSynonymTransferService.scheduleUpdateTransferOperationType();

        } catch (Exception ex) {
            // The stack trace is printed and the exception is swallowed, so the withdraw and
            // deposit steps still run.
            ex.printStackTrace();
        }


        try {
            financeSynonymTransferService.scheduleAutomaticTransferWithdraw();

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            financeSynonymTransferService.scheduleAutomaticTransferDeposit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
