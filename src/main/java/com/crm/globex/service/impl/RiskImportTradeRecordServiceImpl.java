/*
 * Moves import-trade records between manager statuses. scheduleImportTrade queries records with
 * the current time and the pending status, publishes each one through sendMq, and then saves
 * copies of all of them marked processing in one batch. The manager's reply arrives through
 * callbackImportTrade, which marks the record completed when the code is 200 and pending
 * otherwise. It then stores the status and the new order on the record found by serial, and passes
 * any result that is not completed to the error-email component. sendMq reads an hour value from
 * the IMPORT_TRADE_TIME system config and applies it to the open and close times before choosing a
 * queue.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.RiskImportTradeRecordMapper;
import com.crm.globex.dao.repository.RiskImportTradeRecordRepository;
import com.crm.globex.service.RiskImportTradeRecordService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.ImportTradeToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskImportTradeRecordTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.view.RiskImportTradeRecordView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.DateUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskImportTradeRecordServiceImpl implements RiskImportTradeRecordService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private RiskImportTradeRecordRepository riskImportTradeRecordRepository;

    @Autowired
    private RiskImportTradeRecordMapper        riskImportTradeRecordMapper;
    @Autowired
    private MqSendService mqSendService;
    @Autowired
    private SysConfigService sysConfigService;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleImportTrade() throws ServiceException {
        java.util.List<RiskImportTradeRecordView> tradeRecord = this.riskImportTradeRecordMapper.getImportTradeRecord(new Date(), Constants.MANAGER_PENDING_STATUS);
        // A null result does nothing; an empty list reaches the batch save with no rows.
        if (tradeRecord != null) {
            List<RiskImportTradeRecordTable> riskImportTradeRecordTables = new ArrayList<>(tradeRecord.size());
            for (RiskImportTradeRecordView riskImportTradeRecordView : tradeRecord) {
                // The rows are saved in one batch after the loop, so a ServiceException thrown
                // from sendMq stops the method before any row is marked processing.
                sendMq(riskImportTradeRecordView);
                RiskImportTradeRecordTable riskImportTradeRecordTable = new RiskImportTradeRecordTable();
                // The view's properties are copied by name, and the status is then overwritten, so
                // the saved row keeps the view's serial and data but no longer has the pending
                // status.
                BeanUtils.copyProperties(riskImportTradeRecordView, riskImportTradeRecordTable);
                riskImportTradeRecordTable.setStatus(Constants.MANAGER_PROCESSING_STATUS);
                riskImportTradeRecordTables.add(riskImportTradeRecordTable);
            }
            riskImportTradeRecordRepository.save(riskImportTradeRecordTables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTrade(ImportTradeCallbackEntity callbackEntity) throws ServiceException {
        // There are three cases: no callback or no data only prints and returns; a non-200 code
        // with data resets the data to pending; code 200 with data marks it completed.
        if (callbackEntity == null ||
                callbackEntity.getCode() != 200 ||
                callbackEntity.getData() == null
        ) {
            // nothing to update without callback data
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            // Resetting to pending matches the status that scheduleImportTrade queries, so the
            // record can be picked up again by a later run.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        // Both non-returning branches end here, passing the code and the data whose status has
        // just been set.
        this.callbackImportTrade(callbackEntity.getCode(), callbackEntity.getData());
    }

    @Transactional(rollbackFor = Exception.class)
    public void callbackImportTrade(Integer code, ImportTradeToManagerEntity entity) throws ServiceException {
        RiskImportTradeRecordTable table = this.riskImportTradeRecordRepository
                .findFirstBySerial(entity.getSerial());

        // An unknown serial ends the call without saving or reporting anything.
        if (table == null) {
            return;
        }
        table.setStatus(entity.getStatus());
        table.setNewOrder(entity.getNewOrder());
        // Any status other than completed, including the pending status set for non-200 codes, is
        // reported with the callback code under the USER_RECORD_CREATE label, the record's
        // platform and the serial.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            this.toManagerErrorService.addErrorInfo(code,
                    "USER_RECORD_CREATE",
                    table.getPlatform(),
                    entity.getSerial(),
                    entity);
        }
        // The status and the new order are saved whether or not an error was reported.
        this.riskImportTradeRecordRepository.save(table);
    }

    private  void    sendMq(RiskImportTradeRecordView riskImportTradeRecordView) throws ServiceException {
        // If the config row is missing or its value does not parse as an integer, num stays 0. A
        // value of "8" makes num 8, and that is passed as the hour argument to
        // DateUtil.operationHour for both the open time and the close time.
        SysConfigTable sysConfigTable = sysConfigService.getByCode("IMPORT_TRADE_TIME");
        int num =0;
        if (sysConfigTable != null) {
            try {
                num = Integer.parseInt(sysConfigTable.getValue());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        ImportTradeToManagerEntity managerEntity = new ImportTradeToManagerEntity();
        managerEntity.setSerial(riskImportTradeRecordView.getSerial());
        managerEntity.setOrder(riskImportTradeRecordView.getOrder());
        managerEntity.setLogin(riskImportTradeRecordView.getLogin());
        managerEntity.setSymbol(riskImportTradeRecordView.getSymbol());
        managerEntity.setCmd(riskImportTradeRecordView.getCmd());
        managerEntity.setVolume(riskImportTradeRecordView.getVolume());
        // The offset is applied to the open time here and to the close time below; the other
        // fields are copied from the view unchanged.
        managerEntity.setOpenTime(DateUtil.operationHour(riskImportTradeRecordView.getOpenTime(),num));
        managerEntity.setOpenPrice(riskImportTradeRecordView.getOpenPrice());
        managerEntity.setSl(riskImportTradeRecordView.getSl());
        managerEntity.setTp(riskImportTradeRecordView.getTp());
        managerEntity.setCloseTime(DateUtil.operationHour(riskImportTradeRecordView.getCloseTime(),num));
        managerEntity.setClosePrice(riskImportTradeRecordView.getClosePrice());
        managerEntity.setCommission(riskImportTradeRecordView.getCommission());
        managerEntity.setProfit(riskImportTradeRecordView.getProfit());
        managerEntity.setComment(riskImportTradeRecordView.getComment());
        managerEntity.setTaxes(riskImportTradeRecordView.getTaxes());
        managerEntity.setStorage(riskImportTradeRecordView.getStorage());
        managerEntity.setNewOrder(riskImportTradeRecordView.getNewOrder());

        String queueName = null;
        // Source 1 selects the non-demo queues and any other value, including null, selects the
        // demo queues. For example, source 1 with platform "MT5" gives queue MT5_IMPORT_TRSDE and
        // route type IMPORT_TRSDE.
        if (riskImportTradeRecordView.getSource() != null && riskImportTradeRecordView.getSource().equals(1)) {
            if ("MT4".equals(riskImportTradeRecordView.getPlatform())) {
                queueName = "MT4_IMPORT_TRSDE";
            } else if ("MT5".equals(riskImportTradeRecordView.getPlatform())) {
                queueName = "MT5_IMPORT_TRSDE";
            }
            // The route type is set even when the platform matches neither MT4 nor MT5.
            managerEntity.setRouteType("IMPORT_TRSDE");
        } else {
            if ("MT4".equals(riskImportTradeRecordView.getPlatform())) {
                queueName = "MT4_DEMO_IMPORT_TRSDE";
            } else if ("MT5".equals(riskImportTradeRecordView.getPlatform())) {
                queueName = "MT5_DEMO_IMPORT_TRSDE";
            }
            managerEntity.setRouteType("DEMO_IMPORT_TRSDE");
        }
        // With any platform other than MT4 or MT5 the queue name stays null and nothing is sent,
        // but scheduleImportTrade still marks the row processing.
        if (!Strings.isNullOrEmpty(queueName)) {
            // The entity is sent to the chosen queue as a fastjson JSON string.
            this.mqSendService.send(queueName, JSON.toJSONString(managerEntity), 30000L);
        }
    }
}
