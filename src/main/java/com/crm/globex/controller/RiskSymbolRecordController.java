/*
 * Runs symbol record processing once per run through the record service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskSymbolRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/symbol/record")
public class RiskSymbolRecordController {

  @Autowired private RiskSymbolRecordService riskSymbolRecordService;

  /**
   * 60000 ms is one minute after the previous run ends. Exceptions are not caught here.
   */
  @Scheduled(fixedDelay = 60000)
  public void scheduleSymbol() throws Exception {
    riskSymbolRecordService.scheduleSymbol();
  }
}
