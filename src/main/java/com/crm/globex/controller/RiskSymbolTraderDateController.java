/*
 * Runs the symbol trader-date start step once a minute, printing and swallowing any exception from
 * the service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskSymbolTraderDateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/symbol/trader/date")
public class RiskSymbolTraderDateController {

  @Autowired private RiskSymbolTraderDateService riskSymbolTraderDateService;

  /**
   * 1000 * 60 is 60 000 ms between the end of one run and the start of the next.
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void scheduleSymbolTraderDate() throws Exception {
    try {
      riskSymbolTraderDateService.scheduleSymbolTraderDateStart();
    } catch (Exception ex) {
      // The exception is printed but not rethrown, so the scheduler sees a normal completion.
      ex.printStackTrace();
    }
  }
}
