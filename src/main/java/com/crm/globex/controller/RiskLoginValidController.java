/*
 * Runs the login validity check once a minute through the service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskLoginValidService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/login/valid")
public class RiskLoginValidController {

  @Autowired private RiskLoginValidService service;

  /**
   * The delay is 60 000 ms after each run ends. Exceptions propagate to the scheduler rather than
   * being printed.
   */
  @Scheduled(fixedDelay = 1000 * 60)
  public void scheduleLoginValid() throws Exception {
    service.scheduleLoginValid();
  }
}
