/*
 * Sends withdraw refund rows to the trading platform one per run and settles them from the
 * callback, with refundStatus as the state shared between the two steps.
 * scheduleAutomaticRefundWithdraw publishes a pending row's request and marks it processing, or
 * marks it fail when its account is unknown. callbackAutomaticAmount maps the response code to a
 * status and delegates to its overload. Before accepting a failure, the overload checks the
 * platform for an order with the row's serial, then sets completed, pending for a resend, or fail.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.FinanceWithdrawRefundRepository;
import com.crm.globex.service.FinanceWithdrawRefundService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FinanceWithdrawRefundTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Withdraw refunds: one pending row per run is sent with its signed amount (routeType
 * TRADE_TRANS_REFUND_INFO), and the callback, matched by serial, settles it.
 */
@Service
public class FinanceWithdrawRefundServiceImpl implements FinanceWithdrawRefundService {

    /**
     * Receives each refund callback that ends without completion.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    /**
     * Holds refund rows, read by refund status or by serial.
     */
    @Autowired
    private FinanceWithdrawRefundRepository repository;

    /**
     * Reads margin and floating result of the refund account by login and platform.
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;

    /**
     * Publishes the JSON request to the platform queue.
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * Looks up the platform order recorded for a login and serial.
     */
    @Autowired
    private MTMapper mapper;

    /**
     * An unknown trading account fails the row. A negative amount also carries the account's
     * margin and floating result, as every withdraw does.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticRefundWithdraw() throws ServiceException {
        // One pending refund row per run at most.
        FinanceWithdrawRefundTable table = repository.findFirstByRefundStatus(Constants.MANAGER_PENDING_STATUS);
        if (table != null) {
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
            // With no matching account the row becomes fail and leaves the pending pool.
            if (accountInfoView == null) {
                table.setRefundStatus(Constants.MANAGER_FAIL_STATUS);
                repository.save(table);
                return;
            }
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The stored sign is sent as is; a negative refund amount debits the account.
            financeBalanceToManagerEntity.setAmount(table.getAmount());
            financeBalanceToManagerEntity.setComment(table.getSerial());
            financeBalanceToManagerEntity.setSerial(table.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(table.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_REFUND_INFO");
            // A refund of -15 also carries margin times MARGIN_SCALE and the floating result; +15
            // sends neither.
            if (table.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
                financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));
            }
            // The queue is chosen by the row's platform, MT4 or MT5.
            if ("MT4".equals(table.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Processing stops the next run from resending before the callback arrives.
            table.setRefundStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(table);
        }
    }

    /**
     * A null payload is only logged. Code 200 becomes completed, and every other code, null
     * included, becomes pending before delegating.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("回撤出金manager异常,callback data:" + callbackEntity);
            return;
        }
        if (Integer.valueOf(200).equals(callbackEntity.getCode())) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("回撤出金manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * A completed row is left alone. A failed answer whose order nevertheless exists on the
     * platform completes the row; otherwise it goes back to pending, and code -1000 fails it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(Integer code, FinanceBalanceToManagerEntity data) throws ServiceException {
        FinanceWithdrawRefundTable table = repository.findFirstBySerial(data.getSerial());
        // Repeated callbacks for a completed row change nothing.
        if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getRefundStatus())) {
            return;
        }
        Long order = data.getOrder();
        // A failed or order-less answer is checked against the platform by serial. Code 500 with
        // platform order 4321 still completes the row, with ticket "4321".
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus()) || order == null || order <= 0) {
            Long platformOrder = mapper.getOrder(table.getPlatform(), table.getLogin(), table.getSerial());
            if (platformOrder != null) {
                order = platformOrder;
                data.setStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
        }
        if (Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus())) {
            table.setRefundStatus(Constants.MANAGER_COMPLETED_STATUS);
            // With no order from either source, the ticket is stored as null.
            table.setRefundTicket(order == null ? null : order.toString());
        } else {
            // Code -1000 fails the refund. Other failures go back to pending and are resent by the
            // next scheduled run.
            table.setRefundStatus(Integer.valueOf(-1000).equals(code)
                    ? Constants.MANAGER_FAIL_STATUS : Constants.MANAGER_PENDING_STATUS);
            // The error report carries the row's platform and the answer's serial.
            toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_REFUND_INFO", table.getPlatform(), data.getSerial(), data);
        }
        repository.save(table);
    }
}
