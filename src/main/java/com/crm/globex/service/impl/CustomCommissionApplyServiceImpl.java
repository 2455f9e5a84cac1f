/*
 * Runs the trade check for passed commission applications in two halves. schedule sends a verify
 * request for each pending application to the MT4 or MT5 queue and marks it processing. The
 * callback reads the application id back from the serial and decides the outcome. A completed
 * check with no trades passes the application and updates the login's point and hide values. A
 * completed check with trades rejects it. A failed check returns it to pending and reports the
 * error.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.TradeMapper;
import com.crm.globex.dao.repository.CustomCommissionApplyRepository;
import com.crm.globex.service.CustomCommissionApplyService;
import com.crm.globex.service.CustomLoginService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateHideAndPointByLoginEntity;
import com.crm.rely.backend.core.entity.manager.AccountTradesVerifyToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountTradesVerifyCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomCommissionApplyTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.SynchronizedKey;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 客户佣金申请service
 */
@Service
public class CustomCommissionApplyServiceImpl implements CustomCommissionApplyService {
    private static final Logger log = Logger.getLogger(CustomCommissionApplyServiceImpl.class);

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private CustomCommissionApplyRepository customCommissionApplyRepository;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private CustomLoginService customLoginService;

    @Autowired
    private TradeMapper tradeMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void schedule() throws ServiceException {

        // An empty or null result returns before the save, so nothing is written.
        List<CustomCommissionApplyTable> customCommissionApplyTables = customCommissionApplyRepository.findAllByStatus(Constants.PASSED_STATUS, Constants.MANAGER_PENDING_STATUS);
        if (customCommissionApplyTables == null || customCommissionApplyTables.size() <= 0) {
            return;
        }
        for (CustomCommissionApplyTable customCommissionApplyTable : customCommissionApplyTables) {
            // A send that throws is logged and the application keeps its old trader status, while
            // the rest of the loop goes on.
            try {
                this.automaticTradesVerify(customCommissionApplyTable);
                customCommissionApplyTable.setTraderStatus(Constants.MANAGER_PROCESSING_STATUS);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        // All fetched rows are saved together, including those whose send failed.
        customCommissionApplyRepository.save(customCommissionApplyTables);
    }

    @Transactional(rollbackFor = Exception.class)
    public void automaticTradesVerify(CustomCommissionApplyTable table) throws ServiceException {
        // A null table sends nothing.
        if (table == null) {
            return;
        }
        this.sendMq(table);
    }


    /**
     * 发送mq给mt4或者mt5，进行下个步骤的处理
     */
    private void sendMq(CustomCommissionApplyTable customCommissionApplyTable) {
        AccountTradesVerifyToManagerEntity accountTradesVerifyToManagerEntity = new AccountTradesVerifyToManagerEntity();
        // The application id becomes the serial, and the callback parses it back to a number to
        // find the row again.
        accountTradesVerifyToManagerEntity.setSerial(String.valueOf(customCommissionApplyTable.getId()));
        accountTradesVerifyToManagerEntity.setLogin(customCommissionApplyTable.getLogin());
        accountTradesVerifyToManagerEntity.setRouteType("USER_TRADES_VERIFY_CALLBACK");
        // Only "MT4" and "MT5" have a queue; any other platform sends nothing but is still marked
        // processing by schedule.
        if ("MT4".equals(customCommissionApplyTable.getPlatform())) {
            mqSendService.send("MT4_USER_TRADES_VERIFY", JSON.toJSONString(accountTradesVerifyToManagerEntity), 30000L);
        } else if ("MT5".equals(customCommissionApplyTable.getPlatform())) {
            mqSendService.send("MT5_USER_TRADES_VERIFY", JSON.toJSONString(accountTradesVerifyToManagerEntity), 30000L);
        }
    }

    /**
     * Code 200 with data marks the check completed; anything else with data marks it pending. One
     * without data is only logged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountTraderVerify(AccountTradesVerifyCallbackEntity callbackEntity) throws ServiceException {
        // 判断是验证成功，还是失败
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("验证交易账户持仓manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("验证交易账户持仓manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackAutomaticAccountTraderVerify(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAccountTraderVerify(Integer code, AccountTradesVerifyToManagerEntity entity) throws ServiceException {
        Long id;
        try {
            // A serial that is not a number is ignored without an error report.
            id = Long.parseLong(entity.getSerial());
        } catch (Exception e) {
            return;
        }
        CustomCommissionApplyTable table = this.customCommissionApplyRepository.findFirstById(id);
        if (table == null) {
            return;
        }
        // The work runs under a key built from the table class name and the application id.
        SynchronizedKey.exec(table.getClass().toString() + table.getId().toString(),
                new Thread(() -> {
                    if (table == null) {
                        return;
                    }
                    // A completed check with one or more trades found, for example total 3,
                    // rejects with description "118"; a total of 0 passes the application.
                    if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                        if (entity.getTotal() > 0) {
                            table.setStatus(Constants.REJECTED_STATUS);
                            table.setApproveDesc("118");
                        } else {
                            // 通过状态下，对custom_login进行变更
                            table.setStatus(Constants.PASSED_STATUS);
                            try {
                                this.updateCustomLoginSuccess(table);
                            } catch (ServiceException e) {
                                // The lambda cannot throw the checked exception, so it is wrapped
                                // in an unchecked one.
                                throw new RuntimeException(e);
                            }
                        }
                        // Both outcomes record -1 as the approver, the current time and a
                        // completed trader status.
                        table.setApproveUser(-1L);
                        table.setApproveTime(new Date());
                        table.setTraderStatus(Constants.MANAGER_COMPLETED_STATUS);
                    } else {
                        // A non-completed status returns the application to pending so schedule
                        // sends it again, and the error component gets the code, platform and
                        // serial.
                        table.setTraderStatus(Constants.MANAGER_PENDING_STATUS);
                        toManagerErrorService.addErrorInfo(code, "USER_RECORD_UPDATE", table.getPlatform(), entity.getSerial(), entity);
                    }
                    this.customCommissionApplyRepository.save(table);
                })
        );
    }


    /**
     * 通过审批，修改customLogin表
     */
    private void updateCustomLoginSuccess(CustomCommissionApplyTable table) throws ServiceException {
        // Copies the application's new point and hide values onto the login it names; the hide
        // value is narrowed to an int.
        CustomLoginUpdateHideAndPointByLoginEntity entity = new CustomLoginUpdateHideAndPointByLoginEntity();
        entity.setComPoint(table.getNewPoint());
        entity.setHide(table.getNewHide().intValue());
        entity.setLogin(table.getLogin());
        this.customLoginService.update(entity);
    }

}
