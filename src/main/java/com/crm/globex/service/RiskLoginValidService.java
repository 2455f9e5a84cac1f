/*
 * Declares login validation: validation records can be added singly or as a list, plus a scheduled
 * validation job and a callback that receives an AccountUpdateCallbackEntity. Every method throws
 * ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.risk.login.valid.RiskLoginValidAddEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface RiskLoginValidService {

    /**
     * 账户校验记录批量添加
     */
    void add(List<RiskLoginValidAddEntity> riskLoginValidAddEntities) throws ServiceException;

    /**
     * 账户校验记录添加
     */
    void add(RiskLoginValidAddEntity riskLoginValidAddEntity) throws ServiceException;

    /**
     * 定时账户校验
     */
    void scheduleLoginValid() throws ServiceException;

    /**
     * 定时账户校验回调
     */
    void callback(AccountUpdateCallbackEntity accountUpdateCallbackEntity) throws ServiceException;
}
