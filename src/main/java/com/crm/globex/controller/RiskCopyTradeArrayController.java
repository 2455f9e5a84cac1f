/*
 * Runs the copy-trade array cycle once a minute: automatic open, then close, then automatic close.
 * Each step is guarded separately, so a failure in an earlier step does not block the later ones.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskCopyTradeArrayService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/copy/trade/array")
public class RiskCopyTradeArrayController {

  @Autowired private RiskCopyTradeArrayService service;

  /**
   * The delay is 60 000 ms counted from the end of the previous run.
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void schedule() throws Exception {
    try {
      service.scheduleAutomaticArrayOpen();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      // scheduleArrayClose runs between the automatic open and the automatic close in every cycle.
      service.scheduleArrayClose();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      service.scheduleAutomaticArrayClose();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
