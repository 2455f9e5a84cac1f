/*
 * Records trading-account password verification requests and checks them against the MT4 or MT5
 * manager through message queues. save stores a request with a new serial and MANAGER_PENDING
 * status. accountPasswordVerify, run on a schedule, sends one pending record with its password to
 * the platform queue and marks it processing. The callback entry point turns the manager's reply
 * into a status and the overload stores it: success becomes MANAGER_COMPLETED, codes -65 (MT4) and
 * -3006 (MT5) become REJECTED, and other failures leave the stored status unchanged. When a record
 * names a callback queue, a copy without the password is forwarded there.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.dao.repository.AccountPasswordVerifyRepository;
import com.crm.globex.service.AccountPasswordVerifyService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.account.password.AccountInvestorPasswordVerifyAddEntity;
import com.crm.rely.backend.core.entity.manager.AccountPasswordVerifyToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordVerifyCallbackEntity;
import com.crm.rely.backend.core.pojo.table.AccountPasswordVerifyTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;
import com.google.common.base.Strings;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 交易账户密码验证记录
 **/
@Service
public class AccountPasswordVerifyServiceImpl implements AccountPasswordVerifyService {
    private static final Logger log = Logger.getLogger(AccountPasswordVerifyServiceImpl.class);

    @Autowired
    private AccountPasswordVerifyRepository accountPasswordVerifyRepository;

    /**
     * mq service
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * 保存交易账户密码验证记录
     *
     * @param entity
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(AccountInvestorPasswordVerifyAddEntity entity) throws ServiceException {
        AccountPasswordVerifyTable table = new AccountPasswordVerifyTable();
        // Matching properties are copied from the request first, so the serial and pending status
        // set afterwards override any copied values.
        BeanUtils.copyProperties(entity, table);
        table.setSerial(getSerial());
        table.setPasswordStatus(Constants.MANAGER_PENDING_STATUS);
        accountPasswordVerifyRepository.save(table);
    }

    /**
     * 交易账户密码验证【系统自动】
     *
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void accountPasswordVerify() throws ServiceException {
        // One pending record is handled per call; its serial is what the callback later uses to
        // find it.
        AccountPasswordVerifyTable accountPasswordVerifyTable = accountPasswordVerifyRepository.findFirstByPasswordStatus(Constants.MANAGER_PENDING_STATUS);
        if (accountPasswordVerifyTable != null) {
            //存在待验证记录
            AccountPasswordVerifyToManagerEntity accountPasswordVerifyToManagerEntity = new AccountPasswordVerifyToManagerEntity();
            accountPasswordVerifyToManagerEntity.setSerial(accountPasswordVerifyTable.getSerial());
            accountPasswordVerifyToManagerEntity.setLogin(accountPasswordVerifyTable.getLogin());
            // The stored password is sent as the master password for the manager to check.
            accountPasswordVerifyToManagerEntity.setMasterPass(accountPasswordVerifyTable.getPassword());
            accountPasswordVerifyToManagerEntity.setRouteType("USER_PASSWORD_VERIFY_CALLBACK");
            if ("MT4".equals(accountPasswordVerifyTable.getPlatform())) {
                //MT4
                mqSendService.send("MT4_USER_PASSWORD_VERIFY",
                        JSON.toJSONString(accountPasswordVerifyToManagerEntity));
            } else if ("MT5".equals(accountPasswordVerifyTable.getPlatform())) {
                //MT5
                mqSendService.send("MT5_USER_PASSWORD_VERIFY",
                        JSON.toJSONString(accountPasswordVerifyToManagerEntity));
            }
            // Marking the record processing keeps the query above from picking it again on the
            // next run.
            accountPasswordVerifyTable.setPasswordStatus(Constants.MANAGER_PROCESSING_STATUS);
            accountPasswordVerifyRepository.save(accountPasswordVerifyTable);
        }
    }

    /**
     * 交易账户密码验证回调
     *
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountPasswordVerify(AccountPasswordVerifyCallbackEntity callbackEntity) throws ServiceException {
        //交易账户密码验证 manager回调
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            // A 200 code with data counts as success; any other code with data is marked
            // MANAGER_PENDING, which the overload treats as a failure.
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            // Without a callback or its data there is no serial, so nothing is stored.
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("修改交易账户主密码manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            // 回调数据含主密码，只输出code和serial
            System.out.println("修改交易账户主密码manager异常,callback code:" + callbackEntity.getCode()
                    + ",serial:" + callbackEntity.getData().getSerial());
        }
        callbackAutomaticAccountPasswordVerify(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 自动设置成功回调储存状态
     *
     * @param code
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountPasswordVerify(Integer code, AccountPasswordVerifyToManagerEntity entity) throws ServiceException {
        AccountPasswordVerifyTable table = accountPasswordVerifyRepository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // On failure the status changes only for the rejection codes handled below; otherwise the
        // record keeps its current status, typically the MANAGER_PROCESSING set by the scheduler,
        // so it is not resent.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            table.setPasswordStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            table = setStatus(table, code);
        }
        accountPasswordVerifyRepository.save(table);
        // A blank callbackMq means no other service is waiting for the result.
        if (!Strings.isNullOrEmpty(table.getCallbackMq())) {
            //回调服务
            AccountPasswordVerifyTable callbackTable = new AccountPasswordVerifyTable();
            // The password property is excluded from the copy, so the forwarded JSON does not
            // carry the password.
            BeanUtils.copyProperties(table, callbackTable, "password");
            mqSendService.send(table.getCallbackMq(), JSON.toJSONString(callbackTable), 30000L);
        }
    }

    /**
     * 设置状态，根据code 进行对应修改
     *
     * @param code
     */
    private AccountPasswordVerifyTable setStatus(AccountPasswordVerifyTable table, Integer code) throws ServiceException {
        // A null code becomes 0, which matches no rejection case; records on platforms other than
        // MT4 and MT5 are returned unchanged.
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(table.getPlatform())) {
            table = setMT4Status(table, code);
        } else if ("MT5".equals(table.getPlatform())) {
            table = setMT5Status(table, code);
        }
        return table;
    }

    /**
     * mt5 status 判断
     *
     * @param table
     * @param code
     * @return
     * @throws ServiceException
     */
    private AccountPasswordVerifyTable setMT5Status(AccountPasswordVerifyTable table, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        // Only -3006 maps to REJECTED for MT5; any other code, for example 500, falls to default
        // and leaves the status as it was.
        switch (code) {
            case -3006:
                table.setPasswordStatus(Constants.REJECTED_STATUS);
                break;
            default:
                break;
        }
        return table;
    }

    /**
     * mt4 status 判断
     *
     * @param table
     * @param code
     * @return
     * @throws ServiceException
     */
    private AccountPasswordVerifyTable setMT4Status(AccountPasswordVerifyTable table, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        // Only -65 maps to REJECTED for MT4; every other code leaves the status unchanged.
        switch (code) {
            case -65:
                table.setPasswordStatus(Constants.REJECTED_STATUS);
                break;
            default:
                break;
        }
        return table;
    }

    /**
     * 获取serial
     *
     * @return
     */
    private String getSerial() {
        // The serial comes from GetRandom.getOrderNo with "ACV" passed in; it is set once in save
        // and is the key for the callback lookup.
        return GetRandom.getOrderNo("ACV");
    }
}
