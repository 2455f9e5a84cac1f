/*
 * Runs leverage record processing every 10 seconds in the order record, end record, email record.
 * Each step is guarded separately, so one failing step does not stop the others in that pass.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskLeverageRecordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/leverage/record")
public class RiskLeverageRecordController {

  @Autowired private RiskLeverageRecordService riskLeverageRecordService;

  /**
   * The delay is 10 000 ms from the end of each run, which makes this the shortest interval in
   * these risk jobs.
   */
  @Scheduled(fixedDelay = 1000 * 10)
  public void scheduleLeverageRecord() throws Exception {
    try {
      riskLeverageRecordService.scheduleLeverageRecord();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      riskLeverageRecordService.scheduleLeverageEndRecord();
    } catch (Exception ex) {
      // Printed and swallowed so that the email record step still runs.
      ex.printStackTrace();
    }


    try {
      riskLeverageRecordService.scheduleLeverageEmailRecord();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
