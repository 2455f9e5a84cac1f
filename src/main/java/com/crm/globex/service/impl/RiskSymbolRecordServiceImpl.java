/*
 * Pushes scheduled swap changes for symbols to a manager over MQ and records the manager's answer.
 * scheduleSymbol picks pending records whose adjust time has passed, publishes each one through
 * sendMq and marks the whole batch processing in one save. The manager's callback is matched back
 * to the record by serial. Success marks the record completed. Any other status is stored and
 * reported through the error component, and a pending status makes the next scheduled run send the
 * record again.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.repository.RiskSymbolRecordRepository;
import com.crm.globex.service.RiskSymbolRecordService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.SymbolToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolCallbackEntity;
import com.crm.rely.backend.core.pojo.table.RiskSymbolRecordTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 商品信息service实现类
 */
@Service
public class RiskSymbolRecordServiceImpl implements RiskSymbolRecordService {

    /**
     * Collects callbacks whose status is not completed, together with the code, route name,
     * platform and serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private RiskSymbolRecordRepository riskSymbolRecordRepository;
    @Autowired
    private MqSendService mqSendService;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleSymbol() throws ServiceException {

        //查询需要发送的商品隔夜息改变信息
        List<RiskSymbolRecordTable> riskSymbolRecordTables = riskSymbolRecordRepository
                .findAllByAdjustTimeLessThanEqualAndStatus(new Date(), Constants.MANAGER_PENDING_STATUS);
        // The status is changed in memory after each send and written once for the whole list, so
        // a record is marked processing even when sendMq found no queue for its platform and sent
        // nothing.
        if (riskSymbolRecordTables != null) {
            /**
             * 修改后，发送MQ，注意状态
             */
            for (RiskSymbolRecordTable riskSymbolRecordTable : riskSymbolRecordTables) {
                //发送MQ
                sendMq(riskSymbolRecordTable);
                //处理中
                riskSymbolRecordTable.setStatus(Constants.MANAGER_PROCESSING_STATUS);
            }
            //保存
            riskSymbolRecordRepository.save(riskSymbolRecordTables);
        }
    }

    /**
     * A 200 code with data marks the record completed. Any other outcome with data sets it back to
     * pending, so the next scheduleSymbol run, which selects pending records, picks it up again.
     * One without data is only logged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbol(SymbolCallbackEntity callbackEntity) throws ServiceException {

        // The resolved code and data, with the status now set, go to the overload below. The
        // status that arrived in the callback is overwritten here, so on this path the stored
        // status can only become completed or pending.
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
        callbackSymbol(callbackEntity.getCode(), callbackEntity.getData());
    }


    /**
     * Looks up the record by serial and ignores the callback when none matches. The entity's
     * status is copied onto the record as is. Any value other than completed also triggers
     * addErrorInfo under the route name SYMBOL_UPDATE and the record's own platform, before the
     * save.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackSymbol(Integer code, SymbolToManagerEntity entity) throws ServiceException {

        //1.查询记录
        RiskSymbolRecordTable riskSymbolRecordTable = riskSymbolRecordRepository.findFirstBySerial(entity.getSerial());
        if (riskSymbolRecordTable == null) return;

        //状态更新
        riskSymbolRecordTable.setStatus(entity.getStatus());
        //2.判断是否失败状态,失败状态,发送邮件
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            //发送邮件
            toManagerErrorService.addErrorInfo(code, "SYMBOL_UPDATE",
                    riskSymbolRecordTable.getPlatform(), entity.getSerial(), entity);
        }
        //3.保存状态
        riskSymbolRecordRepository.save(riskSymbolRecordTable);

    }


    /**
     * 发送MQ
     */
    private void sendMq(RiskSymbolRecordTable riskSymbolRecordTable) {
        //交个manager修改了
        SymbolToManagerEntity symbolToManagerEntity = new SymbolToManagerEntity();
        //序列号
        symbolToManagerEntity.setSerial(riskSymbolRecordTable.getSerial());
        // Only the serial, symbol and the two swap values are carried; the serial in the callback
        // data is what later finds this record again.
        symbolToManagerEntity.setSymbol(riskSymbolRecordTable.getSymbol());
        symbolToManagerEntity.setSwapLong(riskSymbolRecordTable.getSwapLong());
        symbolToManagerEntity.setSwapShort(riskSymbolRecordTable.getSwapShort());
        //队列选择
        String queueName = null;
        // Source 1 selects the live queues and route type; any other value, including null,
        // selects the demo ones. Example: source 1 with platform MT5 gives MT5_UPDATE_SYMBOL, and
        // source 0 with MT4 gives MT4_DEMO_UPDATE_SYMBOL.
        if (riskSymbolRecordTable.getSource() != null
                && riskSymbolRecordTable.getSource().equals(1)) {
            if ("MT4".equals(riskSymbolRecordTable.getPlatform())) {
                queueName = "MT4_UPDATE_SYMBOL";
            } else if ("MT5".equals(riskSymbolRecordTable.getPlatform())) {
                queueName = "MT5_UPDATE_SYMBOL";
            }
            symbolToManagerEntity.setRouteType("SYMBOL_UPDATE");
        } else {
            if ("MT4".equals(riskSymbolRecordTable.getPlatform())) {
                queueName = "MT4_DEMO_UPDATE_SYMBOL";
            } else if ("MT5".equals(riskSymbolRecordTable.getPlatform())) {
                queueName = "MT5_DEMO_UPDATE_SYMBOL";
            }
            symbolToManagerEntity.setRouteType("DEMO_SYMBOL_UPDATE");
        }
        //发送MQ
        if (!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(symbolToManagerEntity));
        }
    }
}
