/*
 * Drives each agent transfer row through scheduled steps that share state only through the row's
 * status fields. scheduleUpdateTransferOperationType approves or rejects one applied row.
 * scheduleAutomaticTransferWithdraw then sends the debit of a passed row whose two legs are
 * pending, and scheduleAutomaticTransferDeposit sends the credit only after the withdraw leg has
 * reached completed. Each send moves its leg to processing, and callbackAutomaticTransferAmount
 * moves that leg to completed or back to pending, where a later run picks it up again. Each run
 * handles at most one row inside one transaction.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.repository.FinanceSynonymTransferRepository;
import com.crm.globex.service.FinanceSynonymTransferService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.FinanceSynonymTransferTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transfers between agent accounts in two legs (routeType TRADE_TRANS_SYNONYM_TRANSFER_INFO): the
 * withdraw leg goes first with a negative amount, the deposit leg once it is completed. Both legs
 * carry the row's serial, and the callback tells them apart by the sign of the amount.
 */
@Service
public class FinanceSynonymTransferServiceImpl implements FinanceSynonymTransferService {

    /**
     * Receives every callback that did not end completed, with its code, route type, platform and
     * serial.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    /**
     * Supplies the AUTOMATIC_TRANSFER_CONFIG switch, which is read before any approval.
     */
    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Holds the transfer rows; each step loads the first row that matches its status filter,
     * changes it and saves it back.
     */
    @Autowired
    private FinanceSynonymTransferRepository repository;

    /**
     * Reads the balance, floating result and margin of an account by login and platform.
     */
    @Autowired
    private AccountInfoMapper accountInfoMapper;

    /**
     * Publishes the JSON request to the MT4 or MT5 queue.
     */
    @Autowired
    private MqSendService mqSendService;

    /**
     * Gated on AUTOMATIC_TRANSFER_CONFIG > 0. Rejects with 103 for an unknown withdraw account and
     * 104 for short funds, otherwise passes the row with the deposit leg pending.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleUpdateTransferOperationType() throws ServiceException {
        SysConfigTable sysConfigTable = sysConfigService.getByCode("AUTOMATIC_TRANSFER_CONFIG");
        int automatic = 0;
        // A missing config row or a non-numeric value throws inside this try and is printed. That
        // leaves automatic at 0, so the method returns without touching any row.
        try {
            automatic = Integer.parseInt(sysConfigTable.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zero or a negative value turns automatic approval off.
        if (automatic <= 0) {
            return;
        }
        // Only rows with no operation type yet and in apply status qualify, and only one of them
        // is handled per run.
        FinanceSynonymTransferTable table = repository.findFirstByOperationTypeIsNullAndStatus(Constants.APPLY_STATUS);
        if (table != null) {
            // Operation type 1 marks the row as automatic, and the withdraw and deposit steps
            // select only rows with this value. Approver -1 and the current time record the
            // approval.
            table.setOperationType(1);
            table.setApproveUser(-1L);
            table.setApproveTime(new Date());
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(
                    table.getWithdrawLogin(), table.getWithdrawPlatform()
            );
            if (accountInfoView == null) {
                table.setStatus(Constants.REJECTED_STATUS);
                table.setApproveDesc("103");
            } else if (accountInfoView.getBalance() + accountInfoView.getFloating()
                    - table.getWithdrawAmount().floatValue() < 0) {
                // Funds are balance plus floating minus the withdraw amount, computed as float.
                // Balance 100, floating -30 and a withdraw of 80 give -10, so the row is rejected
                // with 104; a withdraw of 70 gives exactly 0 and passes.
                table.setStatus(Constants.REJECTED_STATUS);
                table.setApproveDesc("104");
            } else {
                // Only a passed row gets its deposit leg set to pending, which the withdraw step
                // requires alongside a pending withdraw leg.
                table.setStatus(Constants.PASSED_STATUS);
                table.setApproveDesc("100");
                table.setDepositStatus(Constants.MANAGER_PENDING_STATUS);
            }
            // Saved in every branch, so a rejected row leaves apply status and is not selected by
            // this step again.
            repository.save(table);
        }
    }

    /**
     * Picks one automatic, passed row whose withdraw leg is completed and deposit leg pending. It
     * sends the deposit amount unchanged, so the callback sees a positive amount and treats the
     * answer as the deposit leg.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferDeposit() throws ServiceException {
        FinanceSynonymTransferTable table = repository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
                1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_COMPLETED_STATUS, Constants.PASSED_STATUS
        );
        if (table != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            financeBalanceToManagerEntity.setAmount(table.getDepositAmount());
            financeBalanceToManagerEntity.setComment(table.getSerial());
            financeBalanceToManagerEntity.setSerial(table.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(table.getDepositLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_SYNONYM_TRANSFER_INFO");
            // The queue follows the deposit platform, MT4 or MT5.
            if ("MT4".equals(table.getDepositPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(table.getDepositPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Processing keeps the next run, which asks for a pending deposit leg, from sending
            // the same row again while its answer is outstanding.
            table.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(table);
        }
    }

    /**
     * Picks one automatic, passed row with both legs pending. The deposit step needs this leg
     * completed, so the debit goes out before the credit.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferWithdraw() throws ServiceException {
        FinanceSynonymTransferTable table = repository.findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(
                1, Constants.MANAGER_PENDING_STATUS, Constants.MANAGER_PENDING_STATUS, Constants.PASSED_STATUS
        );
        if (table != null) {
            // The account's current margin and floating result travel with the debit.
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(
                    table.getWithdrawLogin(), table.getWithdrawPlatform()
            );
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The amount is negated: a withdraw amount of 50 is sent as -50, and that sign later
            // routes the callback to the withdraw leg.
            financeBalanceToManagerEntity.setAmount(BigDecimal.ZERO.subtract(table.getWithdrawAmount()));
            financeBalanceToManagerEntity.setComment(table.getSerial());
            financeBalanceToManagerEntity.setSerial(table.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            // Margin is multiplied by MARGIN_SCALE before sending.
            financeBalanceToManagerEntity.setMargin(accountInfoView.getMargin() * Constants.MARGIN_SCALE);
            financeBalanceToManagerEntity.setLogin(table.getWithdrawLogin());
            financeBalanceToManagerEntity.setRouteType("TRADE_TRANS_SYNONYM_TRANSFER_INFO");
            financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));
            if ("MT4".equals(table.getWithdrawPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(table.getWithdrawPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Selection requires a pending withdraw leg, so a processing row is not resent until
            // the callback answers.
            table.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            repository.save(table);
        }
    }

    /**
     * Turns the callback into a leg status. A null payload is logged and dropped. Code 200 means
     * completed, and any other code, null included, means pending. The overload then applies that
     * status.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity == null || callbackEntity.getData() == null) {
            System.out.println("代理转账manager异常,callback data:" + callbackEntity);
            return;
        }
        if (Integer.valueOf(200).equals(callbackEntity.getCode())) {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("代理转账manager异常,callback data:" + callbackEntity);
        }
        callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * A positive amount answers the deposit leg, any other the withdraw leg. A failed leg goes
     * back to pending; code -1000 rejects the whole transfer.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity entity) throws ServiceException {
        // Both legs share the serial, so the serial finds the row and the amount's sign picks the
        // leg; an unknown serial is ignored.
        FinanceSynonymTransferTable table = repository.findFirstBySerial(entity.getSerial());
        if (table == null) {
            return;
        }
        // Only a strictly positive amount is the deposit leg, so -50 and 0 both count as the
        // withdraw leg.
        boolean deposit = entity.getAmount().compareTo(BigDecimal.ZERO) > 0;
        // The platform order number, if any, becomes the leg's ticket text.
        String ticket = entity.getOrder() == null ? null : entity.getOrder().toString();
        if (deposit) {
            table.setDepositStatus(entity.getStatus());
        } else {
            table.setWithdrawStatus(entity.getStatus());
        }
        // A completed leg stores its ticket. A pending leg is left for the next scheduled run to
        // resend.
        if (Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            if (deposit) {
                table.setDepositTicket(ticket);
            } else {
                table.setWithdrawTicket(ticket);
            }
        } else {
            String platform = deposit ? table.getDepositPlatform() : table.getWithdrawPlatform();
            // Code -1000 ends the transfer: withdraw status is cleared and the row is rejected
            // with 104, even when the failing leg is the deposit.
            if (Integer.valueOf(-1000).equals(code)) {
                table.setWithdrawStatus(null);
                table.setStatus(Constants.REJECTED_STATUS);
                table.setApproveDesc("104");
            }
            // The report names the platform of the failing leg.
            toManagerErrorService.addErrorInfo(code, "TRADE_TRANS_SYNONYM_TRANSFER_INFO", platform, entity.getSerial(), entity);
        }
        repository.save(table);
    }
}
