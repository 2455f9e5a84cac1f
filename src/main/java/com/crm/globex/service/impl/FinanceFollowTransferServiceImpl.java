/*
 * Runs the automatic flow for follow-commission transfers into trading accounts, one row per
 * scheduled call, with the transfer row as the shared state. The review step runs only when the
 * AUTOMATIC_TRANSFER_CONFIG setting is positive. It rejects rows whose login and platform match no
 * account, and passes the rest with trade status pending. The send step posts a balance operation,
 * tagged with the row's serial as both serial and comment, to the platform's queue and marks it
 * processing. The callback settles the row by serial, also checking the platform for an existing
 * order before treating a failure as real.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.FinanceFollowTransferRepository;
import com.crm.globex.service.FinanceFollowTransferService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FinanceFollowTransferTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Follow commission transfers into a trading account: automatic review, one send per run
 * (routeType TRADE_TRANS_FOLLOW_TRANSFER_INFO) and the manager callback, matched by serial.
 */
@Service
public class FinanceFollowTransferServiceImpl implements FinanceFollowTransferService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private FinanceFollowTransferRepository repository;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private MTMapper mapper;

    /**
     * Gated on AUTOMATIC_TRANSFER_CONFIG > 0. Rejects (103) when the trading account is unknown,
     * otherwise passes the row with its trade status pending.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateTransferOperationType() throws ServiceException {
        // A missing config row or a non-numeric value throws inside the try and leaves automatic
        // at 0, so the review is skipped. For example, "1" enables it, and "0" or "off" disables
        // it.
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        int automatic = 0;
        try {
            automatic = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (automatic <= 0) {
            return;
        }
        FinanceFollowTransferTable table = repository.findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);
        if (table != null) {
            table.setOperationType(1);
            table.setApproveUser(-1L);
            table.setApproveTime(new Date());
            // The account must exist for this exact login and platform pair. If it does not, the
            // row is rejected with code 103 and gets no trade status.
            if (accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform()) == null) {
                table.setStatus(Constants.REJECTED_STATUS);
                table.setApproveDesc("103");
            } else {
                table.setStatus(Constants.PASSED_STATUS);
                table.setApproveDesc("100");
                // Pending trade status is what the send step selects on.
                table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
            }
            repository.save(table);
        }
    }

    /**
     * Sends one passed, automatically reviewed, pending transfer. Its serial is sent as the
     * comment too, and the platform-order lookup in the callback is keyed by that serial.
     * Processing keeps the row from being sent again until the callback answers.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransfer() throws ServiceException {
        FinanceFollowTransferTable table = repository.findFirstByOperationTypeAndTradeStatusAndStatus(
                1, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS
        );
        if (table != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(table.getAmount());
            financeBalanceToManagerEntity.setComment(table.getSerial());
            financeBalanceToManagerEntity.setSerial(table.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(table.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_FOLLOW_TRANSFER_INFO");
            if ("MT4".equals(table.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            table.setTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(table);
        }
    }

    /**
     * Code 200 marks the data completed; anything else, including null, marks it pending, since
     * Integer.valueOf(200).equals handles a null code. A callback without data is logged and
     * dropped.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws Exception {
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("跟单转账manager异常,callback data:" + callbackEntity);
            return;
        }
        if (Integer.valueOf(200).equals(callbackEntity.getCode())) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("跟单转账manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * A completed row is left alone. A failed answer whose order nevertheless exists on the
     * platform completes the row; otherwise it goes back to pending, and code -1000 rejects it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity data) throws Exception {
        FinanceFollowTransferTable table = repository.findFirstBySerial(data.getSerial());
        // A row that is already completed is left as it is, so a repeated or late callback cannot
        // undo a finished transfer.
        if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
            return;
        }
        Long order = data.getOrder();
        // The platform is asked for an order by platform, login and serial when the answer is not
        // completed or has no positive order number. For example, code 500 with an order found as
        // 12345 completes the row with ticket "12345" and no error entry.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus()) || order == null || order <= 0) {
            Long platformOrder = mapper.getOrder(table.getPlatform(), table.getLogin(), table.getSerial());
            if (platformOrder != null) {
                order = platformOrder;
                data.setStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
        }
        if (Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus())) {
            table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
            table.setTicket(order == null ? null : order.toString());
        } else if (Integer.valueOf(-1000).equals(code)) {
            table.setTradeStatus(null);
            table.setStatus(Constants.REJECTED_STATUS);
            table.setApproveDesc("104");
        } else {
            table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
        }
        // Both the rejected and the pending outcome record an error entry with the callback's
        // data.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
            toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_FOLLOW_TRANSFER_INFO", table.getPlatform(), data.getSerial(), data);
        }
        repository.save(table);
    }
}
