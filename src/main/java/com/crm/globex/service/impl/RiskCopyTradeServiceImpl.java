/*
 * Moves copy-trade records through an open stage and then a close stage by sending them to an MT4
 * manager through a message queue and applying the manager's replies. Each scheduler call takes
 * one record in a pending stage, serializes it with a route type, sends it, and marks that stage
 * processing. The callback methods find the record by serial and set the stage to completed on
 * code 200, or back to pending otherwise, so the next scheduler run sends it again. Replies that
 * are not completed are also passed to the error component. Each public method runs in a
 * transaction rolled back on any exception.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.RiskCopyTradeRecordMapper;
import com.crm.globex.dao.repository.RiskCopyTradeRecordRepository;
import com.crm.globex.service.RiskCopyTradeService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.ImportTradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskCopyTradeRecordTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskCopyTradeServiceImpl implements RiskCopyTradeService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private RiskCopyTradeRecordRepository riskCopyTradeRecordRepository;
    @Autowired
    private RiskCopyTradeRecordMapper riskCopyTradeRecordMapper;
    @Autowired
    private MqSendService mqSendService;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticOpen() throws ServiceException {
        // Only the first record with a pending open status is handled per call; any other pending
        // records wait for later runs.
        RiskCopyTradeRecordTable table = riskCopyTradeRecordRepository.findFirstByOpenStatus(Constants.MANAGER_PENDING_STATUS);
        if (table != null){
            ImportTradeToManagerEntity managerEntity = new ImportTradeToManagerEntity();
            managerEntity.setSerial(table.getSerial());
            managerEntity.setOrder(table.getOrder());
            managerEntity.setLogin(table.getToLogin());
            managerEntity.setSymbol(table.getSymbol());
            managerEntity.setCmd(table.getCmd());
            managerEntity.setVolume(table.getVolume());
            managerEntity.setOpenTime(table.getOpenTime());
            managerEntity.setOpenPrice(table.getOpenPrice());
            managerEntity.setSl(table.getSl());
            managerEntity.setTp(table.getTp());
            // An opening import carries a zero close price and sets no close time.
            managerEntity.setClosePrice(BigDecimal.ZERO);
            managerEntity.setCommission(table.getCommission());
            managerEntity.setProfit(table.getProfit());
            managerEntity.setComment(table.getSerial());
            managerEntity.setTaxes(table.getTaxes());
            managerEntity.setStorage(table.getStorage());
            managerEntity.setNewOrder(table.getNewOrder());

            String queueName = null;
            queueName = "MT4_IMPORT_TRSDE";

            // Open and close messages share one queue, so the route type is what tells them apart.
            managerEntity.setRouteType("COPY_TRADE_OPEN");

            if (!Strings.isNullOrEmpty(queueName)) {
                // The payload is the whole entity as a fastjson string.
                mqSendService.send(queueName, com.alibaba.fastjson.JSON.toJSONString(managerEntity));
            }
            // 进行中
            table.setOpenStatus(Constants.MANAGER_PROCESSING_STATUS);
            // Because the status is no longer pending, later runs skip this record until a
            // callback sets it back to pending or to completed.
            riskCopyTradeRecordRepository.save(table);
        }
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleClose() throws ServiceException {
        // A close is picked only after its open has completed, so a trade is never closed before
        // the manager has confirmed the import.
        RiskCopyTradeRecordTable table = riskCopyTradeRecordRepository.findFirstByOpenStatusAndCloseStatus(Constants.MANAGER_COMPLETED_STATUS, Constants.MANAGER_PENDING_STATUS);
        if (table != null){
            ImportTradeToManagerEntity managerEntity = new ImportTradeToManagerEntity();
            managerEntity.setSerial(table.getSerial());
            // The order sent is the new order number stored by the open callback, so the close
            // targets the imported trade rather than the source order.
            managerEntity.setOrder(table.getNewOrder());
            managerEntity.setLogin(table.getToLogin());
            managerEntity.setSymbol(table.getSymbol());
            managerEntity.setCmd(table.getCmd());
            managerEntity.setVolume(table.getVolume());
            managerEntity.setOpenTime(table.getOpenTime());
            managerEntity.setOpenPrice(table.getOpenPrice());
            managerEntity.setSl(table.getSl());
            managerEntity.setTp(table.getTp());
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

            managerEntity.setRouteType("COPY_TRADE_CLOSE");

            if (!Strings.isNullOrEmpty(queueName)) {
                mqSendService.send(queueName, com.alibaba.fastjson.JSON.toJSONString(managerEntity));
            }

            table.setCloseTime(managerEntity.getCloseTime());
            table.setCloseStatus(Constants.MANAGER_PROCESSING_STATUS);
            riskCopyTradeRecordRepository.save(table);
        }
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticClose() throws ServiceException {
        // Both mapper statements run in one transaction, so a failure in the second also rolls
        // back the first.
        riskCopyTradeRecordMapper.automaticTradeClose();
        riskCopyTradeRecordMapper.tradeClose();
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeOpen(ImportTradeCallbackEntity callbackEntity) throws ServiceException {
        // Completed requires code 200 and non-null data. Anything else with data sets pending, so
        // the scheduler sends the record again; without data it is only logged.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            // The status written into the data is checked again by the overload to decide whether
            // error info is recorded.
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        // Hands the reply code and the data to the overload, which updates the stored record.
        this.callbackImportTradeOpen(callbackEntity.getCode(), callbackEntity.getData());
    }
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeOpen(Integer code, ImportTradeToManagerEntity entity) throws ServiceException {
        // An unknown serial changes nothing and records no error info.
        RiskCopyTradeRecordTable table = riskCopyTradeRecordRepository.findFirstBySerial(entity.getSerial());
        if (table != null){
            if (code != null && code.equals(200)) {
                table.setOpenStatus(Constants.MANAGER_COMPLETED_STATUS);
                // The returned new order number is stored here and later read by scheduleClose as
                // the order to close.
                table.setNewOrder(entity.getNewOrder());
            } else {
                table.setOpenStatus(Constants.MANAGER_PENDING_STATUS);
                // On failure a positive new order number from the reply is kept. A null or zero
                // value leaves the stored one as it is.
                if (entity.getNewOrder() != null && entity.getNewOrder() > 0) {
                    table.setNewOrder(entity.getNewOrder());
                }
            }
            // Through the single-argument method this matches every reply that has data but is not
            // code 200. A direct call whose entity status is unset also records error info, even
            // with code 200.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", "MT4", entity.getSerial(), entity);
            }
            riskCopyTradeRecordRepository.save(table);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeClose(ImportTradeCallbackEntity callbackEntity) throws ServiceException {
        // Follows the same rules as the open callback: completed needs code 200 and data, other
        // replies with data set pending, and a reply without data is only printed.
        if (callbackEntity != null && callbackEntity.getCode() == 200 && callbackEntity.getData() != null) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        }
        this.callbackImportTradeClose(callbackEntity.getCode(), callbackEntity.getData());
    }
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTradeClose(Integer code, ImportTradeToManagerEntity entity) throws ServiceException {
        RiskCopyTradeRecordTable table = riskCopyTradeRecordRepository.findFirstBySerial(entity.getSerial());
        if (table != null){
            // Only the close status changes here; the stored new order number is left alone.
            if (code != null && code.equals(200)) {
                table.setCloseStatus(Constants.MANAGER_COMPLETED_STATUS);
            } else {
                table.setCloseStatus(Constants.MANAGER_PENDING_STATUS);
            }
            // Error info is recorded whenever the entity status is not completed, as in the open
            // callback.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
                toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_INFO", "MT4", entity.getSerial(), entity);
            }
            riskCopyTradeRecordRepository.save(table);
        }
    }
}
