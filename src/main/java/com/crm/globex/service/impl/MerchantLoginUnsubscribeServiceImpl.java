/*
 * Resets the investor password of unsubscribed merchant trading accounts through the platform
 * queue, one row per run, with passwordStatus as the state shared between sending and the
 * callback. scheduleRest fills in a serial and a random password when they are missing, publishes
 * them and marks the row processing. callbackRest maps the response code to completed or pending,
 * and its overload writes that status onto the row found by serial. A pending row is then resent
 * by the next run with the same serial and password.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.MerchantLoginUnsubscribeRepository;
import com.crm.globex.service.MerchantLoginUnsubscribeService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.AccountPasswordToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.core.pojo.table.MerchantLoginUnsubscribeTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 商户交易账号退订（自动重置只读密码）
 **/
@Service
public class MerchantLoginUnsubscribeServiceImpl implements MerchantLoginUnsubscribeService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 商户交易账号退订
     */
    @Autowired
    private MerchantLoginUnsubscribeRepository merchantLoginUnsubscribeRepository;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * 定时自动重置 InvestorPassword
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleRest() throws ServiceException {
        // Only approved rows with a pending password reset qualify, one per run.
        MerchantLoginUnsubscribeTable table = merchantLoginUnsubscribeRepository.findFirstByPasswordStatusAndStatus(Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS);
        if (table != null) {
            if (Strings.isNullOrEmpty(table.getSerial())) {
                // Generated once with prefix MLU and saved below, so resends and callbacks use one
                // serial.
                table.setSerial(GetRandom.getOrderNo("MLU"));
            }
            if (Strings.isNullOrEmpty(table.getPassword())) {
                // A password already stored is kept, so a retry requests the same value the row
                // holds.
                table.setPassword(GetRandom.getRandomPasswordString());
            }
            AccountPasswordToManagerEntity accountPasswordToManagerEntity = new AccountPasswordToManagerEntity();
            accountPasswordToManagerEntity.setSerial(table.getSerial());
            accountPasswordToManagerEntity.setLogin(table.getLogin());
            accountPasswordToManagerEntity.setInvestorPass(table.getPassword());
            // This route type also names the error report in callbackRest.
            accountPasswordToManagerEntity.setRouteType("USER_RECORD_MERCHANT_MASTER_PASSWORD_REST_UPDATE");
            // The queue follows the platform, MT4 or MT5.
            if ("MT4".equals(table.getPlatform())) {
                //MT4
                mqSendService.send("MT4_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                //MT5
                mqSendService.send("MT5_USER_RECORD_PASSWORD_UPDATE", JSON.toJSONString(accountPasswordToManagerEntity));
            }
            // Processing holds the row back from the next run until the answer arrives.
            table.setPasswordStatus(Constants.MANAGER_PROCESSING_STATUS);
            merchantLoginUnsubscribeRepository.save(table);
        }
    }

    /**
     * 定时自动重置 InvestorPassword回调
     *
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackRest(AccountPasswordCallbackEntity callbackEntity) throws ServiceException {
        // A missing callback or payload changes no row.
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("商户交易账号重置只读密码manager异常,callback data为空");
            return;
        }
        // A null code is treated as a failure.
        if (callbackEntity.getCode() != null && callbackEntity.getCode() == 200) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            // 回调数据含只读密码，只输出code和serial
            System.out.println("商户交易账号重置只读密码manager异常,callback code:" + callbackEntity.getCode()
                    + ",serial:" + callbackEntity.getData().getSerial());
        }
        // The overload applies the status just chosen.
        callbackRest(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 重置只读密码回调处理
     *
     * @param code
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackRest(Integer code, AccountPasswordToManagerEntity entity) throws ServiceException {
        // An unknown serial leaves everything untouched.
        MerchantLoginUnsubscribeTable table = merchantLoginUnsubscribeRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // Completed closes the reset, and pending returns the row to scheduleRest for another
        // send.
        table.setPasswordStatus(entity.getStatus());
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            //推送至manager错误信息（不含密码）
            AccountPasswordToManagerEntity errorEntity = new AccountPasswordToManagerEntity();
            // Skipping masterPass and investorPass in the copy keeps both passwords out of the
            // error report while every other field is kept.
            BeanUtils.copyProperties(entity, errorEntity, "masterPass", "investorPass");
            toManagerErrorService.addErrorInfo(code, "USER_RECORD_MERCHANT_MASTER_PASSWORD_REST_UPDATE", table.getPlatform(), entity.getSerial(), errorEntity);
        }
        merchantLoginUnsubscribeRepository.save(table);
    }
}
