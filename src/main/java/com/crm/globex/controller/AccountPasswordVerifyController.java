/*
 * Drives password verification from two sides, both through the same service. A thirty-second
 * fixed-delay job calls the verification method. A JMS listener parses new verification requests
 * from the USER_PASSWORD_VERIFY_ADD queue and saves them.
 */
package com.crm.globex.controller;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.AccountPasswordVerifyService;
import com.crm.rely.backend.core.entity.account.password.AccountInvestorPasswordVerifyAddEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 账户密码验证Controller
 *
 */
@RestController
@RequestMapping("/account/password/verify")
public class AccountPasswordVerifyController {
    private final static Logger log = Logger.getLogger(AccountPasswordVerifyController.class);
    
    @Autowired
    private AccountPasswordVerifyService accountPasswordVerifyService;
    
    /**
     * 账户密码验证 定时任务扫描 30s
     * 
     * @throws Exception
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleAccountPasswordVerify() throws Exception {
        // The exception is printed and swallowed, so the scheduler is never handed it.
        try {
            accountPasswordVerifyService.accountPasswordVerify();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 添加信息
     * 
     * @param content
     * @throws Exception
     */
    @JmsListener(destination = "USER_PASSWORD_VERIFY_ADD")
    @Transactional(rollbackFor = Exception.class)
    public void add(String content) throws Exception {
        // The raw message is logged before parsing, so a payload that fails to parse still leaves
        // a trace.
        log.info(String.format("USER_PASSWORD_VERIFY_ADD,content:%s", content));
        // Malformed JSON makes fastjson throw. With rollbackFor = Exception.class, that exception,
        // like any exception from save, rolls back the transaction and leaves the listener method.
        AccountInvestorPasswordVerifyAddEntity entity =
                JSON.parseObject(content, AccountInvestorPasswordVerifyAddEntity.class);
        // A message that parses to no object is logged and dropped without saving.
        if (entity == null) {
            log.error("USER_PASSWORD_VERIFY_ADD,entity is null");
            return;
        }
        accountPasswordVerifyService.save(entity);
    }
}
