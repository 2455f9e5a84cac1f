/*
 * Runs merchant transfers as two queued balance changes, a withdrawal and then a deposit, with a
 * callback that records each result. The withdraw job takes a passed transfer whose deposit and
 * withdraw statuses are both pending, sends a negative balance request for the withdraw login to
 * the MT4 or MT5 queue, and marks the withdraw leg processing. The deposit job only picks
 * transfers whose withdraw leg is already completed, so deposits follow a confirmed withdrawal.
 * Callbacks find the row by serial and use the sign of the amount to decide which leg to update.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.AccountInfoMapper;
import com.crm.globex.dao.repository.MerchantTransferRepository;
import com.crm.globex.service.MerchantTransferService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.FinanceBalanceToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.pojo.table.MerchantTransferTable;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MerchantTransferServiceImpl implements MerchantTransferService {
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;
    @Autowired
    private MerchantTransferRepository merchantTransferRepository;
    @Autowired
    private AccountInfoMapper accountInfoMapper;

    @Autowired
    private MqSendService mqSendService;

    /**
     * Sends the deposit leg of one transfer per run and moves it from pending to processing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferDeposit() throws ServiceException {
        // Matches only passed rows whose withdraw leg is completed and whose deposit leg is still
        // pending, and takes the first one.
        MerchantTransferTable merchantTransferTable = merchantTransferRepository.findFirstByDepositStatusAndWithdrawStatusAndStatus(
                Constants.MANAGER_PENDING_STATUS,
                Constants.MANAGER_COMPLETED_STATUS,
                Constants.PASSED_STATUS);
        // With no matching row the run does nothing.
        if (merchantTransferTable != null) {
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The amount stays positive, and the callback relies on that sign to update the
            // deposit leg.
            financeBalanceToManagerEntity.setAmount(merchantTransferTable.getDepositAmount());
            // The serial travels in the message so that the callback can find this row again with
            // findFirstBySerial.
            financeBalanceToManagerEntity.setComment(merchantTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(merchantTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(merchantTransferTable.getDepositLogin());
            financeBalanceToManagerEntity.setRouteType("MERCHANT_TRANS_TRANSFER_INFO");

            // A platform other than MT4 or MT5 sends no message, but the row is still marked
            // processing below.
            if ("MT4".equals(merchantTransferTable.getDepositPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(merchantTransferTable.getDepositPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }

            // Processing no longer matches the pending query, so later runs do not resend this
            // row.
            merchantTransferTable.setDepositStatus(Constants.MANAGER_PROCESSING_STATUS);
            merchantTransferRepository.save(merchantTransferTable);
        }
    }

    /**
     * Sends the withdraw leg of one transfer per run; it must finish before the deposit job will
     * see the row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleAutomaticTransferWithdraw() throws ServiceException {
        MerchantTransferTable merchantTransferTable = merchantTransferRepository.findFirstByDepositStatusAndWithdrawStatusAndStatus(
                Constants.MANAGER_PENDING_STATUS,
                Constants.MANAGER_PENDING_STATUS,
                Constants.PASSED_STATUS);
        if (merchantTransferTable != null) {
            // A missing account rejects the row with "103", as nothing has been sent yet.
            AccountInfoView accountInfoView = accountInfoMapper.getAccountByLoginAndPlatform(merchantTransferTable.getWithdrawLogin(),
                    merchantTransferTable.getWithdrawPlatform());
            if (accountInfoView == null) {
                merchantTransferTable.setStatus(Constants.REJECTED_STATUS);
                merchantTransferTable.setApproveDesc("103");
                merchantTransferRepository.save(merchantTransferTable);
                return;
            }
            FinanceBalanceToManagerEntity financeBalanceToManagerEntity = new FinanceBalanceToManagerEntity();
            // The amount is negated, so a withdraw amount of 150 is sent as -150, and the callback
            // then routes it to the withdraw leg.
            financeBalanceToManagerEntity.setAmount(BigDecimal.ZERO.subtract(merchantTransferTable.getWithdrawAmount()));
            financeBalanceToManagerEntity.setComment(merchantTransferTable.getSerial());
            financeBalanceToManagerEntity.setSerial(merchantTransferTable.getSerial());
            financeBalanceToManagerEntity.setType(Constants.MANAGER_BALANCE);
            financeBalanceToManagerEntity.setLogin(merchantTransferTable.getWithdrawLogin());
            financeBalanceToManagerEntity.setRouteType("MERCHANT_TRANS_TRANSFER_INFO");
            // The account's floating value read just above is passed along with the request as a
            // BigDecimal.
            financeBalanceToManagerEntity.setFloating(BigDecimal.valueOf(accountInfoView.getFloating()));

            if ("MT4".equals(merchantTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT4_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            } else if ("MT5".equals(merchantTransferTable.getWithdrawPlatform())) {
                mqSendService.send("MT5_TRADE_TRANS_INFO", JSON.toJSONString(financeBalanceToManagerEntity));
            }
            // Only the withdraw status changes, so the deposit leg stays pending until the
            // callback marks the withdrawal completed.
            merchantTransferTable.setWithdrawStatus(Constants.MANAGER_PROCESSING_STATUS);
            merchantTransferRepository.save(merchantTransferTable);
        }
    }

    /**
     * Turns the manager callback into a status for the carried entity and delegates to the
     * overload. A null entity or null data is logged and dropped without touching any row. A
     * non-200 code resets the status to pending, and code 200 sets it to completed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(FinanceCallbackEntity callbackEntity) throws ServiceException {
        if (callbackEntity == null
                || callbackEntity.getCode() != 200
                || callbackEntity.getData() == null) {
            //失败
            if (callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println("入金manager异常,callback data:" + callbackEntity);
                return;
            }
            // Because the status becomes pending here, the overload's failure branch always runs
            // its platform handling and error report for this path.
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println("入金manager异常,callback data:" + callbackEntity);
        } else {
            //成功
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }

        // The int code is boxed here to select the Integer overload.
        callbackAutomaticTransferAmount(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Applies a callback result to the transfer found by serial, and does nothing when no row
     * matches. Only a non-null code other than 200 takes the failure branch, so a null code is
     * handled like success.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackAutomaticTransferAmount(Integer code, FinanceBalanceToManagerEntity financeBalanceToManagerEntity) throws ServiceException {
        MerchantTransferTable merchantTransferTable = merchantTransferRepository.findFirstBySerial(financeBalanceToManagerEntity.getSerial());
        if (merchantTransferTable == null) return;
        if (code != null && !code.equals(200)) {
            String platform = "";
            // A positive amount is the deposit leg, and zero or negative is the withdraw leg. For
            // example, -150 with status pending sets the withdraw status back to pending and takes
            // the withdraw platform.
            if (financeBalanceToManagerEntity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                merchantTransferTable.setDepositStatus(financeBalanceToManagerEntity.getStatus());
                platform = merchantTransferTable.getDepositPlatform();
            } else if (financeBalanceToManagerEntity.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                merchantTransferTable.setWithdrawStatus(financeBalanceToManagerEntity.getStatus());
                platform = merchantTransferTable.getWithdrawPlatform();
            }
            // For any status other than completed, this applies the platform-specific code
            // handling and then reports the failure through the error component.
            if (!Constants.MANAGER_COMPLETED_STATUS.equals(financeBalanceToManagerEntity.getStatus())) {
                merchantTransferTable = setStatus(merchantTransferTable, platform, code);
                toManagerErrorService.addErrorInfo(code, "MERCHANT_TRANS_TRANSFER_INFO", platform, financeBalanceToManagerEntity.getSerial(), financeBalanceToManagerEntity);
            }
        } else {
            // On success a zero amount matches neither branch, so neither leg changes, but the row
            // is still saved.
            if (financeBalanceToManagerEntity.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                //正数为入金
                merchantTransferTable.setDepositStatus(financeBalanceToManagerEntity.getStatus());
                // The returned order is stored as the ticket; a null order throws here and the
                // transaction rolls back.
                merchantTransferTable.setDepositTicket(financeBalanceToManagerEntity.getOrder().toString());
            } else if (financeBalanceToManagerEntity.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                //负数为出金
                merchantTransferTable.setWithdrawStatus(financeBalanceToManagerEntity.getStatus());
                merchantTransferTable.setWithdrawTicket(financeBalanceToManagerEntity.getOrder().toString());
            }
        }

        merchantTransferRepository.save(merchantTransferTable);
    }


    /**
     * Chooses the handler by platform name. Any other platform leaves the row unchanged, and a
     * null code becomes 0, which matches no case.
     */
    private MerchantTransferTable setStatus(MerchantTransferTable merchantTransferTable,
                                         String platform,
                                         Integer code) throws ServiceException {
        if (code == null) code = 0;
        if ("MT4".equals(platform)) {
            merchantTransferTable = setMT4Status(merchantTransferTable, code);
        } else if ("MT5".equals(platform)) {
            merchantTransferTable = setMT5Status(merchantTransferTable, code);
        }

        return merchantTransferTable;
    }

    /**
     * Only code -1000 changes the row: it clears the withdraw status, rejects the transfer and
     * records "104". This overwrites the pending withdraw status that the caller has just set.
     */
    private MerchantTransferTable setMT5Status(MerchantTransferTable merchantTransferTable, Integer code) throws ServiceException {
        if (code == null) code = 0;
        switch (code) {
            case -1000:
                merchantTransferTable.setWithdrawStatus(null);
                merchantTransferTable.setStatus(Constants.REJECTED_STATUS);
                merchantTransferTable.setApproveDesc("104");
                break;
        }
        return merchantTransferTable;
    }

    /**
     * Handles codes the same way as the MT5 handler: -1000 rejects with "104" and clears the
     * withdraw status, and every other code leaves the row as it is.
     */
    private MerchantTransferTable setMT4Status(MerchantTransferTable merchantTransferTable, Integer code) throws ServiceException {
        if (code == null) code = 0;
        switch (code) {
            case -1000:
                merchantTransferTable.setWithdrawStatus(null);
                merchantTransferTable.setStatus(Constants.REJECTED_STATUS);
                merchantTransferTable.setApproveDesc("104");
                break;
        }
        return merchantTransferTable;
    }
}
