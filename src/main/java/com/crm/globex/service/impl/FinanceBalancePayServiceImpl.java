/*
 * Moves balance-adjustment records through a round trip with the manager. A scheduled pass takes
 * one record in pending trade status and checks that its account exists locally. It then publishes
 * a balance request to the MT4 or MT5 queue and marks the record processing. The reply enters
 * through callbackAutomaticAmount, which finds the record by serial and settles it as completed,
 * pending for retry, or cleared. It saves the record and, on completion, publishes it as JSON to
 * the record's own callback queue.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.mapper.MTMapper;
import com.crm.globex.dao.repository.FinanceBalanceRepository;
import com.crm.globex.service.FinanceBalancePayService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FinanceBalanceTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.google.common.base.Strings;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinanceBalancePayServiceImpl implements FinanceBalancePayService {

    private static final Logger log = Logger.getLogger(FinanceBalancePayServiceImpl.class);

    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Autowired
    private FinanceBalanceRepository repository;

    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;


    @Autowired
    private MTMapper mapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomatic() throws ServiceException {
        // Each run handles one pending record, so a backlog of five takes five runs.
        FinanceBalanceTable financeBalance = repository.findFirstByTradeStatus(Constants.MANAGER_PENDING_STATUS);
        if (financeBalance != null) {
            AccountInfoView accountView = accountInfoMapper.getAccountByLoginAndPlatform(financeBalance.getLogin(),
                    financeBalance.getPlatform());
            if (accountView == null) {
                //	本地不存在账号
                financeBalance.setTradeStatus(Constants.MANAGER_FAIL_STATUS);
                // Error note 103 means no local account; setMT4Status and setMT5Status write 104
                // for manager code -1000.
                financeBalance.setErrNote("103");
                // The callback is serialized after the status and note change, so its JSON
                // carries the failure.
                this.sendCallbackMq(financeBalance);
                repository.save(financeBalance);
                // The record is now failed rather than pending, so this pass will not pick it up
                // again.
                return;
            }
//			手动增加入金
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(financeBalance.getAmount());
            // The serial is both the trade comment and the key the callback uses to find this
            // record.
            financeBalanceToManagerEntity.setComment(financeBalance.getSerial());
            financeBalanceToManagerEntity.setSerial(financeBalance.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(financeBalance.getLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_BALANCE_INFO");
            // Platform names are matched exactly; for any other value nothing is published, but
            // the status below still moves to processing.
            if ("MT4".equals(financeBalance.getPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(financeBalance.getPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }

            // Processing keeps the next run from resending this record until a callback moves it
            // on.
            financeBalance.setTradeStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(financeBalance);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(FinanceCallbackEntity callbackEntity) throws Exception {
        // With a null entity or null data there is nothing to match, so the method only prints and
        // returns. Otherwise a 200 stamps the data completed and any other code stamps it pending.
        // The inner method copies that status onto the record only when the code is 200.
        if (callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("manager异常,callback data:" + callbackEntity);
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("manager异常,callback data:" + callbackEntity);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        this.callbackAutomaticAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * 等待结果回调
     *
     * @param code
     * @param data
     * @throws Exception
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticAmount(Integer code, FinanceBalanceToManagerEntity data) throws Exception {
//		用serial关联订单
        FinanceBalanceTable table = repository.findFirstBySerial(data.getSerial());
        // Stray or repeated callbacks become no-ops, so this method never republishes a record
        // that is already completed.
        if (table == null || Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
            return;
        }

        // data.getOrder() must be non-null here, because toString is called on it.
        if (code != null && code.equals(200)) {
//          入金成功
            table.setTradeStatus(data.getStatus());
            table.setTicket(data.getOrder().toString());
        }
//        存在一种代码200成功 但是isOrder为0的情况
        if (code == null || !code.equals(200) || Strings.isNullOrEmpty(table.getTicket()) || table.getTicket().equals("0")) {
            // This lookup also covers a 200 reply that carries order 0. Ticket "0" triggers it,
            // and a result of 5512 sets ticket "5512" and completed; a null result changes
            // nothing.
            Long order = this.mapper.getOrder(table.getPlatform(), table.getLogin(), table.getSerial());
            if (order != null) {
                table.setTicket(order.toString());
                table.setTradeStatus(Constants.MANAGER_COMPLETED_STATUS);
            }
        }

        // A positive amount goes back to pending so the scheduled pass resends it; for example,
        // amount 100 with code 500 and no order found.
        if (!Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
//			入金失败
            if (data.getAmount().compareTo(BigDecimal.ZERO) > 0) {
//				宕机或者manager拒绝 等待自动刷新
                table.setTradeStatus(Constants.MANAGER_PENDING_STATUS);
            } else {
                // A zero or negative amount is never retried. For code -1000 the trade status is
                // cleared and note 104 is set. Every case is reported to the error component.
                table = this.setStatus(table, table.getPlatform(), code);
//              mq监控异常回调
                this.toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_FOLLOW_TRANSFER_INFO", table.getPlatform(), data.getSerial(), data);
            }
        }
        // The record is saved before being serialized, so the callback JSON matches the stored
        // row.
        repository.save(table);

//		完成后发送回调mq
        if (Constants.MANAGER_COMPLETED_STATUS.equals(table.getTradeStatus())) {
            this.sendCallbackMq(table);
        }
    }

    /**
     * A null code becomes 0, which matches no case. A platform other than MT4 or MT5 returns the
     * record untouched.
     */
    private FinanceBalanceTable setStatus(FinanceBalanceTable balance, String target, Integer code)
            throws ServiceException {
        if (code == null) {
            code = 0;
        }
        if ("MT4".equals(target)) {
            balance = this.setMT4Status(balance, code);
        } else if ("MT5".equals(target)) {
            balance = this.setMT5Status(balance, code);
        }

        return balance;
    }


    /**
     * Only -1000 is mapped. Clearing the trade status takes the record out of the pending query
     * for good.
     */
    private FinanceBalanceTable setMT5Status(FinanceBalanceTable balance, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                balance.setTradeStatus(null);
                balance.setErrNote("104");
                break;
            default:
                break;
        }
        return balance;
    }

    /**
     * Uses the same mapping as setMT5Status: only -1000 changes the record.
     */
    private FinanceBalanceTable setMT4Status(FinanceBalanceTable balance, Integer code) throws ServiceException {
        if (code == null) {
            code = 0;
        }
        switch (code) {
            case -1000:
                balance.setTradeStatus(null);
                balance.setErrNote("104");
                break;
            default:
                break;
        }
        return balance;
    }

    /**
     * Skips sending when no callback queue is named (null or empty); otherwise it sends the record
     * itself as fastjson JSON.
     */
    private void sendCallbackMq(FinanceBalanceTable table) {
        if (!Strings.isNullOrEmpty(table.getCallbackMq())) {
//			回调
            this.mqSendService.send(table.getCallbackMq(), JSON.toJSONString(table));
        }
    }
}
