/*
 * Runs the automatic withdraw-refund job and leaves all of the work to the refund service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceWithdrawRefundService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/withdraw/refund")
public class FinanceWithdrawRefundController {

  @Autowired private FinanceWithdrawRefundService financeWithdrawRefundService;

  /**
   * 1000 * 30 is 30 000 ms, counted from the end of the previous run. There is no try/catch here,
   * so any exception reaches the scheduler instead of being printed.
   */
  @Scheduled(fixedDelay = 1000 * 30)
  public void scheduleAutomaticRefundWithdraw() throws Exception {
    financeWithdrawRefundService.scheduleAutomaticRefundWithdraw();
  }
}
