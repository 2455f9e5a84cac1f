/*
 * Runs the symbol quote-date start step once a minute, catching and printing any exception so that
 * the method itself never throws.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskSymbolQuoteDateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/symbol/quote/date")
public class RiskSymbolQuoteDateController {

  @Autowired private RiskSymbolQuoteDateService riskSymbolQuoteDateService;

  /**
   * 1000 * 60 is 60 000 ms, counted from the end of the previous run.
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void scheduleSymbolQuoteDate() throws Exception {
    try {
      riskSymbolQuoteDateService.scheduleSymbolQuoteDateStart();
    } catch (Exception ex) {
      // The exception is only printed, and the next run still follows after the delay.
      ex.printStackTrace();
    }
  }
}
