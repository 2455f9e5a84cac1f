/*
 * Drives copy-trade array records through an open step and then a close step, each tracked with
 * its own pending, processing and completed status. The schedulers load pending records, build an
 * import message for each, send it to the MT4 import queue and mark the step processing. The
 * callbacks find the record by serial and set the step to completed on code 200. Otherwise they
 * set it back to pending, so the next scheduler run resends it. The close scheduler only takes
 * records whose open has completed, and it closes the order number that the open callback stored.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.RiskCopyTradeArrayRecordMapper;
import com.crm.globex.dao.repository.RiskCopyTradeArrayRecordRepository;
import com.crm.globex.service.RiskCopyTradeArrayService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.ImportTradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskCopyTradeArrayRecordTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskCopyTradeArrayServiceImpl implements RiskCopyTradeArrayService {
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private RiskCopyTradeArrayRecordRepository repository;
    @Autowired
    private RiskCopyTradeArrayRecordMapper mapper;

    @Autowired private MqSendService mqSendService;

    /**
     * 自动开仓
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticArrayOpen() throws ServiceException {
        //开仓未执行
        List<RiskCopyTradeArrayRecordTable> tables = repository.findAllByOpenStatus(Constants.MANAGER_PENDING_STATUS);

        // A null list is skipped, and each record is sent and saved on its own.
        if (tables != null) {
            for (RiskCopyTradeArrayRecordTable table: tables) {

                //进入Manager处理
                ImportTradeToManagerEntity managerEntity = new ImportTradeToManagerEntity();
                // The serial is sent both as the serial and as the comment; the callbacks look the
                // record up by serial.
                managerEntity.setSerial(table.getSerial());
                // The open uses the record's original order number; the close sends newOrder
                // instead.
                managerEntity.setOrder(table.getOrder());
                managerEntity.setLogin(table.getToLogin());
                managerEntity.setSymbol(table.getSymbol());
                managerEntity.setCmd(table.getCmd());
                managerEntity.setVolume(table.getVolume());
                managerEntity.setOpenTime(table.getOpenTime());
                managerEntity.setOpenPrice(table.getOpenPrice());
                managerEntity.setSl(table.getSl());
                managerEntity.setTp(table.getTp());
                // An open carries no close price, so zero is sent.
                managerEntity.setClosePrice(BigDecimal.ZERO);
                managerEntity.setCommission(table.getCommission());
                managerEntity.setProfit(table.getProfit());
                managerEntity.setComment(table.getSerial());
                managerEntity.setTaxes(table.getTaxes());
                managerEntity.setStorage(table.getStorage());
                managerEntity.setNewOrder(table.getNewOrder());

                String queueName = null;

                // The queue name is a fixed literal, so the empty check below always passes.
                queueName = "MT4_IMPORT_TRSDE";
                managerEntity.setRouteType("COPY_TRADE_ARRAY_OPEN");
                if (!Strings.isNullOrEmpty(queueName))
                    mqSendService.send(queueName, JSON.toJSONString(managerEntity));

                //已发送到队列中
                table.setOpenStatus(Constants.MANAGER_PROCESSING_STATUS);
                // Once saved as processing, the record no longer matches the pending query, so it
                // is not sent again until a callback resets it.
                repository.save(table);
            }
        }
    }

    /**
     * 对冲平仓
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleArrayClose() throws ServiceException {
        //开仓已执行，且对冲平仓未执行的
        List<RiskCopyTradeArrayRecordTable> tables = repository.findAllByOpenStatusAndCloseStatus(Constants.MANAGER_COMPLETED_STATUS, Constants.MANAGER_PENDING_STATUS);

        // Only records whose open completed and whose close is still pending are loaded by the
        // query above.
        if (tables != null) {
            for (RiskCopyTradeArrayRecordTable table: tables) {

                //进入Manager处理
                ImportTradeToManagerEntity managerEntity = new ImportTradeToManagerEntity();
                managerEntity.setSerial(table.getSerial());
                // The close targets newOrder, the order number saved by the successful open
                // callback.
                managerEntity.setOrder(table.getNewOrder());
                managerEntity.setLogin(table.getToLogin());
                managerEntity.setSymbol(table.getSymbol());
                managerEntity.setCmd(table.getCmd());
                managerEntity.setVolume(table.getVolume());
                managerEntity.setOpenTime(table.getOpenTime());
                managerEntity.setOpenPrice(table.getOpenPrice());
                managerEntity.setSl(table.getSl());
                managerEntity.setTp(table.getTp());
                // A missing close time defaults to now; the time is then stored on the record, so
                // a resend after a failed close reuses the same time.
                if (table.getCloseTime() == null) {
                    managerEntity.setCloseTime(new Date());
                } else {
                    managerEntity.setCloseTime(table.getCloseTime());
                }
                managerEntity.setClosePrice(table.getClosePrice());
                managerEntity.setCommission(table.getCommission());
                managerEntity.setProfit(table.getProfit());
                managerEntity.setComment(table.getSerial());
                managerEntity.setTaxes(table.getTaxes());
                managerEntity.setStorage(table.getStorage());
                managerEntity.setNewOrder(table.getNewOrder());

                String queueName = null;

                queueName = "MT4_IMPORT_TRSDE";
                // The route type marks this message as an array close, where the open scheduler
                // uses the array-open route.
                managerEntity.setRouteType("COPY_TRADE_ARRAY_CLOSE");
                if (!Strings.isNullOrEmpty(queueName))
                    mqSendService.send(queueName, JSON.toJSONString(managerEntity));

                table.setCloseTime(managerEntity.getCloseTime());

                //已发送到队列中
                table.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
                // Saved as processing so the next run skips it until the close callback resets it.
                repository.save(table);
            }
        }
    }

    /**
     * 自动对冲平仓
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticArrayClose() throws ServiceException {
        // Both mapper statements run in this order within one transaction, so if either one fails,
        // both roll back.
        mapper.automaticTradeArrayClose();

        mapper.tradeArrayClose();
    }

    /**
     * 回调import执行结果
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeArrayOpen(ImportTradeCallbackEntity callbackEntity) throws ServiceException {
        ImportTradeToManagerEntity entity = null;
        // Code 200 with data counts as completed. Anything else with data is set to pending so the
        // open can be sent again; without data it is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }

        // The raw code is passed on because the overload below decides the status from the code,
        // not from the entity's status.
        callbackImportTradeArrayOpen(callbackEntity.getCode(), entity);
    }

    /**
     * 回调import执行结果
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeArrayOpen(Integer code, ImportTradeToManagerEntity entity) throws ServiceException {

        //根据serial找到对应的TradeArray
        RiskCopyTradeArrayRecordTable table = repository.findFirstBySerial(entity.getSerial());
        // A serial with no matching record is ignored.
        if (table != null) {

            if (code != null && code.equals(200)) {
                table.setOpenStatus(Constants.MANAGER_COMPLETED_STATUS);
                // The new order number is stored only on success, and the close scheduler later
                // relies on it.
                table.setNewOrder(entity.getNewOrder());
            } else {
                table.setOpenStatus(Constants.MANAGER_PENDING_STATUS);

                // On failure, a positive new order from the callback is still kept; a null or zero
                // value leaves the stored one unchanged.
                if (entity.getNewOrder() != null && entity.getNewOrder() > 0) {
                    table.setNewOrder(entity.getNewOrder());
                }
            }

            // Whenever the code is not 200, the public path leaves the entity pending, so each
            // such callback is reported here.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                //开仓失败
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", "MT4", entity.getSerial(), entity);
            }

            //保存事务
            repository.save(table);
        }
    }

    /**
     * 回调import执行结果
     * @param callbackEntity
     * @throws ServiceException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeArrayClose(ImportTradeCallbackEntity callbackEntity) throws ServiceException {
        ImportTradeToManagerEntity entity = null;
        // Code 200 with data counts as completed. Anything else with data is set to pending so the
        // close can be sent again; without data it is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            entity = callbackEntity.getData();
            entity.setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }

        // As in the open path, the code is forwarded and drives the status set below.
        callbackImportTradeArrayClose(callbackEntity.getCode(), entity);
    }

    /**
     * 回调import执行结果
     * @param entity
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeArrayClose(Integer code, ImportTradeToManagerEntity entity) throws ServiceException {

        //根据serial找到对应的CopyTradeArray
        RiskCopyTradeArrayRecordTable table = repository.findFirstBySerial(entity.getSerial());
        // An unknown serial leaves every record unchanged.
        if (table != null) {

            // Any code other than 200, including null, returns the close to pending so
            // scheduleArrayClose sends it again with the stored close time.
            if (code != null && code.equals(200)) {
                table.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
            } else {
                table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
            }

            // A close that is not completed is reported under the same route and platform labels
            // as a failed open.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                //平仓失败
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", "MT4", entity.getSerial(), entity);
            }

            //保存事务
            repository.save(table);
        }
    }
}
