/*
 * Changes the investor password of approved merchant trading accounts through the platform queue,
 * one row per run, with changeStatus as the state shared between sending and the callback.
 * scheduleChange fills in a serial and a random password when they are missing, publishes them and
 * marks the row processing. callbackChange maps the response code to completed or pending, and its
 * overload writes that status onto the row found by serial. A pending row is then sent again by
 * the next run with the same serial and password.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.MerchantLoginSubscribeRepository;
import com.crm.globex.service.MerchantLoginSubscribeService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.AccountPasswordToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.core.pojo.table.MerchantLoginSubscribeTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 商户交易账号订阅（自动更改只读密码）
 **/
@Service
public class MerchantLoginSubscribeServiceImpl implements MerchantLoginSubscribeService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 商户交易账号订阅
     */
    @Autowired
    private MerchantLoginSubscribeRepository merchantLoginSubscribeRepository;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * 定时自动更改 InvestorPassword
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleChange() throws ServiceException {
        // Only approved rows with a pending change qualify, one per run.
        MerchantLoginSubscribeTable table = merchantLoginSubscribeRepository.findFirstByChangeStatusAndStatus(Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (table != null) {
            if (Strings.isNullOrEmpty(table.getSerial())) {
                // The serial is generated once and saved below, so resends keep it and the
                // callback can find the row.
                table.setSerial(GetRandom.getOrderNo("MLS"));
            }
            if (Strings.isNullOrEmpty(table.getPassword())) {
                // A stored password is reused, so a resend after a failed callback requests the
                // same password the row already holds.
                table.setPassword(GetRandom.getRandomPasswordString());
            }
            AccountPasswordToManagerEntity accountPasswordToManagerEntity = new AccountPasswordToManagerEntity();
            accountPasswordToManagerEntity.setSerial(table.getSerial());
            accountPasswordToManagerEntity.setLogin(table.getLogin());
            accountPasswordToManagerEntity.setInvestorPass(table.getPassword());
            // The same route type names the error report in callbackChange.
            accountPasswordToManagerEntity.setRouteType("USER_RECORD_MERCHANT_MASTER_PASSWORD_CHANGE_UPDATE");
            // The queue is chosen by platform, MT4 or MT5.
            if ("MT4".equals(table.getPlatform())) {
                //MT4
                mqSendService.send("MT4_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                //MT5
                mqSendService.send("MT5_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            }
            // Processing keeps the row out of the next run until the callback arrives.
            table.setChangeStatus(Constants.MANAGER_PROCESSING_STATUS);
            merchantLoginSubscribeRepository.save(table);
        }
    }

    /**
     * 定时自动更改 InvestorPassword回调
     *
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackChange(AccountPasswordCallbackEntity callbackEntity) throws ServiceException {
        // A null callback or payload is dropped without touching any row.
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("商户交易账号更改只读密码manager异常,callback data为空");
            return;
        }
        // A null code counts as a failure.
        if (callbackEntity.getCode() != null && callbackEntity.getCode() == 200) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            // 回调数据含只读密码，只输出code和serial
            System.out.println("商户交易账号更改只读密码manager异常,callback code:" + callbackEntity.getCode()
                    + ",serial:" + callbackEntity.getData().getSerial());
        }
        // The overload applies the status just set.
        callbackChange(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 更改只读密码回调处理
     *
     * @param code
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackChange(Integer code, AccountPasswordToManagerEntity entity) throws ServiceException {
        // A callback whose serial matches no row is ignored.
        MerchantLoginSubscribeTable table = merchantLoginSubscribeRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // The status is copied as given: completed ends the row, and pending makes scheduleChange
        // send it again.
        table.setChangeStatus(entity.getStatus());
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            //推送至manager错误信息（不含密码）
            AccountPasswordToManagerEntity errorEntity = new AccountPasswordToManagerEntity();
            // The ignore list leaves masterPass and investorPass unset on the copy, so the error
            // report carries every other field but no password.
            BeanUtils.copyProperties(entity, errorEntity, "masterPass", "investorPass");
            toManagerErrorService.addErrorInfo(code, "USER_RECORD_MERCHANT_MASTER_PASSWORD_CHANGE_UPDATE", table.getPlatform(), entity.getSerial(), errorEntity);
        }
        merchantLoginSubscribeRepository.save(table);
    }
}
