/*
 * Drives follow withdrawals out of trading accounts, one pending row per scheduled call, with the
 * row's withdraw status as the shared state. The send step looks up the account by login and
 * platform. It fails the row if the account is unknown; otherwise it sends a negative balance
 * operation carrying the account's scaled margin and floating result, then sets processing. The
 * callback matches the row by serial. It checks the platform for an existing order before
 * accepting a failure, then completes the row, returns it to pending for another send, or fails it
 * on code -1000.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.FinanceFollowWithdrawRepository;
import com.crm.globex.service.FinanceFollowWithdrawService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FinanceFollowWithdrawTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Follow withdrawals out of a trading account: one pending row per run is sent as a negative
 * amount (routeType TRADE_TRANS_FOLLOW_WITHDRAW_INFO), and the callback, matched by serial,
 * settles it.
 */
@Service
public class FinanceFollowWithdrawServiceImpl implements FinanceFollowWithdrawService {

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private FinanceFollowWithdrawRepository repository;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;

    @Autowired
    private MTMapper mapper;

    /**
     * An unknown trading account fails the row; otherwise the withdrawal goes out with the
     * account's margin and floating result, and the row moves to processing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticWithdraw() throws ServiceException {
        // There is no review step here. Any row with a pending withdraw status is sent, one per
        // call.
        FinanceFollowWithdrawTable table = repository.findFirstByWithdrawStatus(Constants.MANAGER_PENDING_STATUS);
        if (table != null) {
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(table.getLogin(), table.getPlatform());
            if (accountInfoView == null) {
                // An unknown account fails the row at once and nothing is sent.
                table.setWithdrawStatus(Constants.MANAGER_FAIL_STATUS);
                repository.save(table);
                return;
            }
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The amount is made negative whatever its stored sign, so 50.00 and -50.00 both go
            // out as -50.00.
            financeBalanceToManagerEntity.setAmount(table.getAmount().abs().negate());
            financeBalanceToManagerEntity.setComment(table.getSerial());
            financeBalanceToManagerEntity.setSerial(table.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // The account margin is multiplied by MARGIN_SCALE before it is sent. The floating
            // result is converted from its double value with BigDecimal.valueOf.
            financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
            financeBalanceToManagerEntity.setLogin(table.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_FOLLOW_WITHDRAW_INFO");
            financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));
            if ("MT4".equals(table.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(table.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Processing excludes the row from the pending query until the callback answers.
            table.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(table);
        }
    }

    /**
     * Code 200 means completed, and any other or null code means pending. A callback with no data
     * is logged and ignored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticWithdrawAmount(FinanceCallbackEntity callbackEntity) throws Exception {
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("跟单出金manager异常,callback data:" + callbackEntity);
            return;
        }
        if (Integer.valueOf(200).equals(callbackEntity.getCode())) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("跟单出金manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticWithdrawAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * A completed row is left alone. A failed answer whose order nevertheless exists on the
     * platform completes the row; otherwise it goes back to pending, and code -1000 (no funds)
     * fails it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticWithdrawAmount(Integer code, FinanceBalanceToManagerEntity data) throws Exception {
        FinanceFollowWithdrawTable table = repository.findFirstBySerial(data.getSerial());
        // Completed rows are final, so a duplicate callback leaves them unchanged.
        if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getWithdrawStatus())) {
            return;
        }
        Long order = data.getOrder();
        // When the answer is not a completed one with a positive order, the platform order for
        // this platform, login and serial is looked up. A match turns the result into completed
        // and supplies the ticket.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus()) || order == null || order <= 0) {
            Long platformOrder = mapper.getOrder(table.getPlatform(), table.getLogin(), table.getSerial());
            if (platformOrder != null) {
                order = platformOrder;
                data.setStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
        }
        if (Constants.MANAGER_COMPLETED_STATUS.equals(data.getStatus())) {
            table.setWithdrawStatus(Constants.MANAGER_COMPLETED_STATUS);
            table.setWithdrawTicket(order == null ? null : order.toString());
        } else {
            // Failure handling: code -1000 fails the row for good. Other codes set pending, so the
            // next scheduled run resends it. Both cases record an error entry.
            table.setWithdrawStatus(Integer.valueOf(-1000).equals(code)
                    ? Constants.MANAGER_FAIL_STATUS : Constants.MANAGER_PENDING_STATUS);
            toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_FOLLOW_WITHDRAW_INFO", table.getPlatform(), data.getSerial(), data);
        }
        repository.save(table);
    }
}
