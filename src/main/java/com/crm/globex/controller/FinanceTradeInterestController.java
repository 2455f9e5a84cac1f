/*
 * Triggers the automatic trade-interest job on a 30-second fixed delay and passes all work to the
 * service.
 */
package com.crm.globex.controller;

import com.crm.globex.service.FinanceTradeInterestService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance/trade/interest")
public class FinanceTradeInterestController {

    @Autowired
	private FinanceTradeInterestService service;

	/**
	 * The delay is 30 000 ms after each run ends. An exception from the service is not caught
	 * here, so it goes up to Spring's scheduler.
	 */
	@Scheduled(fixedDelay = 30000)
    public void scheduleAutomaticTrade() throws Exception {
        service.scheduleAutomaticTrade();
	}
}
