/*
 * Polls the merchant login subscribe service, calling its change step once per run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.MerchantLoginSubscribeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/merchant/login/subscribe")
public class MerchantLoginSubscribeController {

    @Autowired
    private MerchantLoginSubscribeService subscribeService;

    /**
     * Runs 30 000 ms after the previous run finishes. Exceptions from scheduleChange are not
     * caught here and propagate to Spring's scheduler.
     */
    @Scheduled(fixedDelay = 30000)
    public void scheduleAutomaticDealChange() throws Exception {
        subscribeService.scheduleChange();
    }
}
