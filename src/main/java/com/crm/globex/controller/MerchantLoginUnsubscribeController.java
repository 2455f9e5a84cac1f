/*
 * Drives the merchant login unsubscribe service by calling its scheduleRest step once per run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.MerchantLoginUnsubscribeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/merchant/login/unsubscribe")
public class MerchantLoginUnsubscribeController {

    @Autowired
    private MerchantLoginUnsubscribeService unsubscribeService;

    /**
     * 操作交易账号退订
     *
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 60)
    public void scheduleAutomaticDealChange() throws Exception {
        // Nothing is caught here, so a failure in scheduleRest ends only this run and surfaces in
        // the scheduler.
        unsubscribeService.scheduleRest();
    }
}
