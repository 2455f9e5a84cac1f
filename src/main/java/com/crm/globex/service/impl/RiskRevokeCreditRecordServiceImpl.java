/*
 * Moves each revoke-credit record through states shared with the manager. The add method stores
 * new records as pending, each with a generated serial. scheduleRevokeRecord takes one pending
 * record per run and reads the login's current credit. It then either closes the record at once or
 * sends a negative credit request over MQ and marks the record processing. The callbacks look the
 * record up by serial and either complete it, keeping the manager's order as ticket, or return it
 * to pending for a later run. The status field is the only link between the scheduled sender and
 * the callbacks.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.repository.RiskRevokeCreditRecordRepository;
import com.crm.globex.service.RiskRevokeCreditRecordService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.risk.revoke.credit.record.RiskRevokeCreditRecordAddEntity;
import com.crm.rely.backend.core.pojo.table.RiskRevokeCreditRecordTable;
import com.crm.rely.backend.core.pojo.view.AccountAmountView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.GetRandom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Revokes the whole credit of a login: each record goes to the manager as a credit-out request and
 * moves from pending to processing to completed through its callback.
 */
@Service
public class RiskRevokeCreditRecordServiceImpl implements RiskRevokeCreditRecordService {
    /**
     * TO_MANAGER处理
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    /**
     * 撤销信用记录
     */
    @Autowired
    private RiskRevokeCreditRecordRepository repository;
    /**
     * 账户资金
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;
    /**
     * MQ发送
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * Every entity gets a fresh serial before it is copied, so the caller's objects also carry the
     * serial that ends up in the row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(List<RiskRevokeCreditRecordAddEntity> entities) throws ServiceException {
        // Null or empty input writes nothing and returns without error.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        List<RiskRevokeCreditRecordTable> tables = new ArrayList<>(entities.size());
        for (RiskRevokeCreditRecordAddEntity entity : entities) {
            // The serial goes to the manager as serial and comment; the callback finds the row by it.
            entity.setSerial(GetRandom.getOrderNo("RRC"));
            RiskRevokeCreditRecordTable table = new RiskRevokeCreditRecordTable();
            BeanUtils.copyProperties(entity, table);
            // Set after the copy, so any status copied from the add entity is overwritten; every
            // new record starts as pending.
            table.setRevokeStatus(Constants.MANAGER_PENDING_STATUS);
            tables.add(table);
        }
        // All rows are saved in one call inside the transaction, so an exception rolls back the
        // whole batch rather than one row.
        repository.save(tables);
    }

    /**
     * Called by a scheduler. Whichever branch is taken (failed, completed or processing), the
     * single save at the end writes the new status.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleRevokeRecord() throws ServiceException {
        // Each run handles at most one pending record.
        RiskRevokeCreditRecordTable table = repository.findFirstByRevokeStatus(Constants.MANAGER_PENDING_STATUS);
        if (table == null) {
            return;
        }
        // The credit is read anew on every send, so a retry after a lost callback revokes nothing twice.
        AccountAmountView view = accountInfoMapper.getAccountAmountByLoginAndPlatform(table.getLogin(), table.getPlatform());
        // No account row for the login and platform ends the record as failed; it is not picked
        // again, because only pending records are read.
        if (view == null || view.getLogin() == null) {
            table.setRevokeStatus(Constants.MANAGER_FAIL_STATUS);
        } else if (view.getCredit() == null || view.getCredit() <= 0) {
            // Nothing is left to revoke, for example a credit of 0 or below, so the record
            // completes without any message to the manager.
            table.setRevokeStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            // The credit passes through its string form into BigDecimal, so a credit printed as
            // 0.1 becomes exactly 0.1 rather than a long binary expansion.
            table.setAmount(new BigDecimal(view.getCredit().toString()));
            FinanceBalanceToManagerEntity entity = new FinanceBalanceToManagerEntity();
            entity.setSerial(table.getSerial());
            entity.setComment(table.getSerial());
            entity.setLogin(table.getLogin());
            entity.setType(Constants.MANAGER_CREDIT);
            // The request amount is the negated credit, e.g. a credit of 500 is sent as -500 of
            // type credit, while the record keeps the positive 500.
            entity.setAmount(BigDecimal.ZERO.subtract(table.getAmount()));
            entity.setRouteType("TRADE_TRANS_REVOKE_CREDIT_INFO");
            // A platform other than MT4 or MT5 sends nothing, yet the record is still marked
            // processing below and waits for a callback with its serial.
            if ("MT4".equals(table.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(entity));
            } else if ("MT5".equals(table.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(entity));
            }
            // Marked processing only after the send; if the send throws, the transaction rolls
            // back and the record stays pending for the next run.
            table.setRevokeStatus(Constants.MANAGER_PROCESSING_STATUS);
        }
        repository.save(table);
    }

    /**
     * Only decides the status on the reply data; the overload below changes the table row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackRevoke(FinanceCallbackEntity callbackEntity) throws ServiceException {
        // Code 200 with data completes the record; anything else with data sends it back to pending.
        // One without data is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("撤销信用manager异常,callback data:" + callbackEntity);
                return;
            }
            // A failed reply is put back to pending, so the next scheduled run reads the credit
            // again and resends.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("撤销信用manager异常,callback data:" + callbackEntity);
        }
        // The overload writes the status just set on the data object to the record.
        callbackRevoke(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Applies a status already decided on the entity; the record is matched by serial alone, not
     * by login or platform.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackRevoke(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        RiskRevokeCreditRecordTable table = repository.findFirstBySerial(entity.getSerial());
        // A serial with no matching record is ignored, with nothing saved or reported.
        if (table == null) {
            return;
        }
        // The status is copied from the entity as it is, so whatever the caller set ends up on the
        // record.
        table.setRevokeStatus(entity.getStatus());
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            // On success the manager's order number is kept as the record's ticket.
            table.setTicket(entity.getOrder());
        } else {
            // Any status other than completed, including the pending used for retries, is reported
            // with the reply code, route type, platform and serial.
            toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_REVOKE_CREDIT_INFO", table.getPlatform(),
                    entity.getSerial(), entity);
        }
        repository.save(table);
    }
}
