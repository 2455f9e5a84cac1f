/*
 * Runs the copy-trade cycle once a minute: automatic open, then close, then automatic close. Each
 * call has its own try block, so a failed open still lets both close steps run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskCopyTradeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/copy/trade")
public class RiskCopyTradeController {

  @Autowired private RiskCopyTradeService riskCopyTradeService;

  /**
   * The delay is 60 000 ms after the previous run finishes.
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void schedule() throws Exception {
    try {
      riskCopyTradeService.scheduleAutomaticOpen();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      riskCopyTradeService.scheduleClose();
    } catch (Exception ex) {
      // Only printed, so the automatic close step below is still attempted.
      ex.printStackTrace();
    }

    try {
      riskCopyTradeService.scheduleAutomaticClose();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
