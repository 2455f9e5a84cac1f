/*
 * Declares leverage record handling: records can be added singly or as a list. There are scheduled
 * jobs that apply leverage changes, restore them and email about them, and a job that removes
 * records. Callbacks receive account leverage updates and sent-mail results, each through its own
 * entity type.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountLeverageUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SendMailCallbackEntity;
import com.crm.rely.backend.core.entity.risk.leverage.record.RiskLeverageRuleRecordAddEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

/**
 * scheduleRemoveRecord is the only method here that declares no checked exception, so callers need
 * not catch ServiceException for it.
 */
public interface RiskLeverageRecordService {
    /**
     * 定时移除杠杆记录
     */
    void scheduleRemoveRecord();
    /**
     * 自动修改杠杆记录添加
     */
    void add(List<RiskLeverageRuleRecordAddEntity> riskLeverageRuleRecordAddEntities) throws ServiceException;

    /**
     * Single-record overload of the list add above; it throws ServiceException like every method
     * here except scheduleRemoveRecord.
     */
    void add(RiskLeverageRuleRecordAddEntity riskLeverageRuleRecordAddEntity) throws ServiceException;

    /**
     * 自动修改杠杆记录
     */
    void scheduleLeverageRecord() throws ServiceException;

    /**
     * 自动修改杠杆记录恢复
     */
    void scheduleLeverageEndRecord() throws ServiceException;

    /**
     * 定时发送邮件通知
     */
    void scheduleLeverageEmailRecord() throws ServiceException;

    /**
     * 定时更新账户杠杆回调
     */
    void callbackUpdateLeverage(AccountLeverageUpdateCallbackEntity accountLeverageUpdateCallbackEntity) throws ServiceException;

    /**
     * 定时发送邮件通知回调
     */
    void callbackSendMail(SendMailCallbackEntity sendMailCallbackEntity) throws ServiceException;
}
