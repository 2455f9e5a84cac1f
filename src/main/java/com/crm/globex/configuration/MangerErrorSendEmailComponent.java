/*
 * Collects error reports from any caller into a shared static queue and, on a one-minute fixed
 * delay, drains that queue into a single summary email. addErrorInfo is the producer and may be
 * called from many threads. sendErrorEmail is the only consumer: it merges repeats by serial and
 * error code before sending. Recipients come from the MANAGER_ERROR_EMAIL system config, so
 * nothing is sent until that value is set.
 */
package com.crm.globex.configuration;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.EmailService;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 管理端错误、异常邮件发送组件
 *
 */
@Component
public class MangerErrorSendEmailComponent {
    /**
     * Guards building and offering each entry in addErrorInfo; sendErrorEmail does not take this
     * lock and polls the queue directly.
     */
    private static Object obLock = new Object();

    @Autowired
    private EmailService emailService;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Static, so every caller shares the same pending errors; an entry stays here until the next
     * scheduled run polls it out.
     */
    public static Queue<ErrorManager> errorManagerQueue = new ConcurrentLinkedQueue<ErrorManager>();

    // 添加错误信息
    public void addErrorInfo(Integer errorCode, String type, String platform, String serial, Object contentObject) {
        // Each call queues one entry with a count of 1 and the current time. contentObject is
        // stored as its fastjson string at this moment, so later changes to the object are not
        // reflected.
        synchronized (obLock) {
            ErrorManager errorManager = new ErrorManager();
            errorManager.setSerial(serial);
            errorManager.setContent(JSON.toJSONString(contentObject));
            errorManager.setErrorCode(errorCode);
            errorManager.setTime(new Date());
            errorManager.setType(type);
            errorManager.setErrorNumber(1);
            errorManager.setPlatform(platform);
            errorManagerQueue.offer(errorManager);
        }
    }

    /**
     * 一分钟发送一次
     * 
     * @throws ServiceException
     */
    @Scheduled(fixedDelay = 1000 * 60)
    private void sendErrorEmail() throws ServiceException {
        if (errorManagerQueue == null || errorManagerQueue.isEmpty()) { return; }

        // Keyed by serial and error code joined as plain strings: serial "A7" with code 500 gives
        // "A7500", and a null serial becomes "null" in the key.
        Map<String, ErrorManager> errorManagerMap = new HashMap<String, ErrorManager>();
        // 取出所有的错误信息
        ErrorManager errorManager = errorManagerQueue.poll();
        while (errorManager != null) {
            String key = errorManager.getSerial() + errorManager.getErrorCode();
            ErrorManager error = errorManagerMap.getOrDefault(key, null);
            // A repeat keeps the first entry's time and content and only raises its count, so
            // three queued entries for "A7500" end as one entry with errorNumber 3.
            if (error != null) {
                error.setErrorNumber(error.getErrorNumber() + 1);
            } else {
                error = errorManager;
            }
            errorManagerMap.put(key, error);
            errorManager = errorManagerQueue.poll();
        }

        Collection<ErrorManager> errorManagers = errorManagerMap.values();
        if (errorManagers == null || errorManagers.size() <= 0) { return; }

        SysConfigTable sysConfigTable = sysConfigService.getByCode("MANAGER_ERROR_EMAIL");
        // Without a recipient list the method returns after draining, so the errors taken in this
        // pass are neither sent nor put back.
        if (sysConfigTable == null || Strings.isNullOrEmpty(sysConfigTable.getValue())) { return; }

        SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
        sysEmailSendEntity.setAddIp("127.0.0.1");
        sysEmailSendEntity.setAddTime(new Date());
        sysEmailSendEntity.setAddUser(Long.valueOf(-1));
        // Each merged error becomes one JSON block followed by a blank line, in the HashMap's
        // iteration order rather than arrival order.
        StringBuffer contentBuffer = new StringBuffer();
        for (ErrorManager errorInfo : errorManagers) {
            contentBuffer.append(JSON.toJSONString(errorInfo) + "\n\n");
        }
        sysEmailSendEntity.setSubject("Manager Error");
        sysEmailSendEntity.setContent(contentBuffer.toString());
        sysEmailSendEntity.setUsers(sysConfigTable.getValue());
        // 管理端邮件发送
        sysEmailSendEntity.setEmailConfigId(4L);
        sysEmailSendEntity.setEmailSendEnum(EmailSendEnum.TO_MANAGER_ERROR_INFO);
        emailService.sendEmail(sysEmailSendEntity);
    }
}
