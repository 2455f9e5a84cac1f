/*
 * Declares group leverage jobs: scheduled methods that send notice email, apply group leverage and
 * restore it. It also declares two callbacks, one for leverage updates and one for sent mail, each
 * with its own callback entity type. Every method throws ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.GroupLeverageUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SendMailCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskGroupLeverageService {

    /**
     * 定时发送邮件通知
     */
    void scheduleGroupLeverageSendEmail() throws ServiceException;

    /**
     * 定时更新账户组的杠杆
     */
    void scheduleGroupLeverageStart() throws ServiceException;

    /**
     * 定时恢复账户组的杠杆
     */
    void scheduleGroupLeverageEnd() throws ServiceException;

    /**
     * 定时更新账户组的杠杆回调
     */
    void callbackGroupLeverageUpdate(GroupLeverageUpdateCallbackEntity groupLeverageUpdateCallbackEntity) throws ServiceException;

    /**
     * 定时发送邮件通知回调
     */
    void callbackSendMail(SendMailCallbackEntity sendMailCallbackEntity) throws ServiceException;
}
