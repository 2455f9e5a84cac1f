/*
 * Triggers the trade-import job once per run and leaves all the work to the import service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskImportTradeRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/import/trade")
public class RiskImportTradeRecordController {

  @Autowired private RiskImportTradeRecordService riskImportTradeRecordService;

  /**
   * 导入交易
   *
   * @throws Exception
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void scheduleImportTrade() throws Exception {
    riskImportTradeRecordService.scheduleImportTrade();
  }
}
