/*
 * Runs merchant automatic withdraw and then deposit processing once a minute. Each step is guarded
 * on its own, so a failed withdraw pass still lets deposits run in the same cycle.
 */
package com.crm.globex.controller;

import com.crm.globex.service.MerchantTransferService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 商家出入金
 */
@RestController
@RequestMapping("/merchant/transfer")
public class MerchantTransferController {

  @Autowired private MerchantTransferService merchantTransferService;

  /**
   * 自动出入金
   *
   * @throws Exception
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void scheduleAutomaticTransfer() throws Exception {
    try {
      // In every run, withdrawals are processed before deposits.
      merchantTransferService.scheduleAutomaticTransferWithdraw();
    } catch (Exception ex) {
      // The exception is printed and swallowed so that the deposit step below is still reached.
      ex.printStackTrace();
    }

    try {
      merchantTransferService.scheduleAutomaticTransferDeposit();
    } catch (Exception ex) {
      // A deposit failure is only printed, and the next run still starts after the 60-second
      // delay.
      ex.printStackTrace();
    }
  }
}
