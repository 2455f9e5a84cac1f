/*
 * Processes investor (read-only) password change requests in three stages linked by the change
 * row. The scheduled review claims one unreviewed application and checks that the customer owns
 * the login. It rejects the application if not; otherwise it passes it with a password and sets
 * the investor status to pending. The scheduled send takes one automatically reviewed, passed,
 * pending row, assigns a serial once, sends the login, serial and password in the
 * investor-password field to the MT4 or MT5 queue, and sets processing. The callback finds the row
 * by serial and records completed or pending, with an error entry when not completed.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.AccountInvestorPasswordChangeRepository;
import com.crm.globex.service.AccountInvestorPasswordChangeService;
import com.crm.globex.service.CustomLoginService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.AccountPasswordToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.core.pojo.table.AccountInvestorPasswordChangeTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import java.util.Date;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 账户只读密码（投资者密码）修改
 **/
@Service
public class AccountInvestorPasswordChangeServiceImpl implements AccountInvestorPasswordChangeService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 只读密码修改
     */
    @Autowired
    private AccountInvestorPasswordChangeRepository accountInvestorPasswordChangeRepository;
    /**
     * 交易账户
     */
    @Autowired
    private CustomLoginService customLoginService;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * 只读密码修改审核改变操作类型
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateInvestorPasswordChangeOperationType() throws ServiceException {
        // At most one application per call. The operation type set below stops the same row from
        // matching again.
        AccountInvestorPasswordChangeTable table = accountInvestorPasswordChangeRepository.findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);
        if (table != null) {
            //自动
            table.setOperationType(1);
            //自动操作员id
            table.setApproveUser(-1L);
            // If the customer does not own the login, the row is rejected with code 102. It gets
            // no investor status, so the send step never selects it.
            if (!customLoginService.existByCustomIdAndLogin(table.getCustomId(), table.getLogin())) {
                //审核拒绝
                table.setStatus(Constants.REJECTED_STATUS);
                table.setApproveDesc("102");
            } else {
                // An empty password is replaced with a generated one, so a passed row always has
                // something to send.
                if (Strings.isNullOrEmpty(table.getPassword())) {
                    table.setPassword(GetRandom.getRandomPasswordString());
                }
                table.setStatus(Constants.PASSED_STATUS);
                // Pending makes the row visible to scheduleAutomaticInvestorPasswordChange.
                table.setInvestorStatus(Constants.MANAGER_PENDING_STATUS);
                table.setApproveDesc("100");
            }
            // The approval time is set on rejection and approval alike.
            table.setApproveTime(new Date());
            accountInvestorPasswordChangeRepository.save(table);
        }
    }

    /**
     * 系统自动修改只读密码
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticInvestorPasswordChange() throws ServiceException {
        // Unlike the trading-password services, this query also requires operation type 1, the
        // value the review step writes. Only rows reviewed by that step are sent. Rows that a
        // failed callback put back to pending still match, so they are resent.
        AccountInvestorPasswordChangeTable table = accountInvestorPasswordChangeRepository.findFirstByOperationTypeAndInvestorStatusAndStatus(1, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (table != null) {
            // The serial is created once and persisted. Resends reuse it, and the callback depends
            // on it to find the row.
            if (Strings.isNullOrEmpty(table.getSerial())) {
                table.setSerial(GetRandom.getOrderNo("AIC"));
            }
            AccountPasswordToManagerEntity accountPasswordToManagerEntity = new AccountPasswordToManagerEntity();
            accountPasswordToManagerEntity.setSerial(table.getSerial());
            accountPasswordToManagerEntity.setLogin(table.getLogin());
            // The row's password goes into the investor-password field, not the master one.
            accountPasswordToManagerEntity.setInvestorPass(table.getPassword());
            accountPasswordToManagerEntity.setRouteType("USER_RECORD_INVESTOR_PASSWORD_REST_UPDATE");
            // The platform chooses the queue, and the body is shared. Only "MT4" and "MT5" lead to
            // a send.
            if ("MT4".equals(table.getPlatform())) {
                //MT4
                mqSendService.send("MT4_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                //MT5
                mqSendService.send("MT5_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            }
            // Processing removes the row from the send query until the callback answers.
            table.setInvestorStatus(Constants.MANAGER_PROCESSING_STATUS);
            accountInvestorPasswordChangeRepository.save(table);
        }
    }

    /**
     * 只读密码修改回调
     *
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticInvestorPasswordChange(AccountPasswordCallbackEntity callbackEntity) throws ServiceException {
        // With no data there is nothing to match by serial, so the callback is ignored.
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("修改交易账户只读密码manager异常,callback data为空");
            return;
        }
        // A code of 200 completes the row. A null or other code sets pending, which queues the row
        // for another send.
        if (callbackEntity.getCode() != null && callbackEntity.getCode() == 200) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            // 回调数据含只读密码，只输出code和serial
            System.out.println("修改交易账户只读密码manager异常,callback code:" + callbackEntity.getCode()
                    + ",serial:" + callbackEntity.getData().getSerial());
        }
        // The status set above is carried in the data object to the overload, which applies it.
        callbackAutomaticInvestorPasswordChange(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 只读密码修改回调处理
     *
     * @param code
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticInvestorPasswordChange(Integer code, AccountPasswordToManagerEntity entity) throws ServiceException {
        // A callback whose serial matches no row is ignored.
        AccountInvestorPasswordChangeTable table = accountInvestorPasswordChangeRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // The investor status takes the value the one-argument callback put in the data: completed
        // or pending.
        table.setInvestorStatus(entity.getStatus());
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            //推送至manager错误信息（不含密码）
            AccountPasswordToManagerEntity errorEntity = new AccountPasswordToManagerEntity();
            BeanUtils.copyProperties(entity, errorEntity, "masterPass", "investorPass");
            // Not completed: an error entry is stored with the callback code, this route type,
            // platform and serial.
            toManagerErrorService.addErrorInfo(code, "USER_RECORD_INVESTOR_PASSWORD_REST_UPDATE", table.getPlatform(), entity.getSerial(), errorEntity);
        }
        accountInvestorPasswordChangeRepository.save(table);
    }
}
