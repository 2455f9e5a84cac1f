/*
 * Consumes callbacks for funds movements, demo balances, batch closes and lot checks from four JMS
 * queues. Each one is routed to the service that completes that record. The live funds listener is
 * a dispatcher: one FinanceCallbackEntity type covers fourteen route types across thirteen
 * services, and FinanceBalanceService takes two of them through different methods. The other three
 * listeners each accept exactly one route type, checked with equals called on the literal. Every
 * listener prints and drops a message that parses to null, and ignores route types it does not
 * list.
 */
package com.crm.globex.controller.callback;

import com.alibaba.fastjson.JSON;
import com.crm.globex.service.AccountApplyDemoService;
import com.crm.globex.service.AgentBalanceTransferService;
import com.crm.globex.service.CustomCommissionApplyService;
import com.crm.globex.service.FinanceAgentTransferService;
import com.crm.globex.service.FinanceBalancePayService;
import com.crm.globex.service.FinanceBalanceService;
import com.crm.globex.service.FinanceCustomTransferService;
import com.crm.globex.service.FinanceDepositGiveService;
import com.crm.globex.service.FinanceFollowTransferService;
import com.crm.globex.service.FinanceFollowWithdrawService;
import com.crm.globex.service.FinanceSynonymTransferService;
import com.crm.globex.service.FinanceTradeInterestService;
import com.crm.globex.service.FinanceWithdrawRefundService;
import com.crm.globex.service.MerchantTransferService;
import com.crm.globex.service.RiskCloseTradeRecordService;
import com.crm.globex.service.RiskRevokeCreditRecordService;
import com.crm.rely.backend.core.entity.manager.callback.AccountTradesVerifyCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.CloseTradeCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.service.MqSendService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callback/trade/trans")
public class CallbackTradeTransController {
    /**
     * Serves two routes with different methods: TRADE_TRANS_INFO through callbackAutomaticAmount
     * and TRADE_TRANS_TRANSFER_INFO through callbackAutomaticTransferAmount.
     */
    @Autowired
    private FinanceBalanceService financeBalanceService;
    /**
     * Handles TRADE_TRANS_AGENT_TRANSFER_INFO; kept separate from financeAgentTransferService,
     * which handles TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO.
     */
    @Autowired
    private AgentBalanceTransferService agentBalanceTransferService;
    @Autowired
    private FinanceWithdrawRefundService financeWithdrawRefundService;
    /**
     * Used only by the demo funds listener, through callbackAutomaticAccountBalance.
     */
    @Autowired
    private AccountApplyDemoService accountApplyDemoService;
    @Autowired
    private FinanceDepositGiveService financeDepositGiveService;

    /**
     * Takes TRADE_TRANS_REVOKE_CREDIT_INFO, which shares the funds queue and entity type with the
     * transfer routes.
     */
    @Autowired
    private RiskRevokeCreditRecordService riskRevokeCreditRecordService;
    /**
     * Used only by the batch-close listener.
     */
    @Autowired
    private RiskCloseTradeRecordService riskCloseTradeRecordService;
    @Autowired
    private MerchantTransferService merchantTransferService;
    /**
     * Handles the custom agent-transfer route; compare agentBalanceTransferService above before
     * changing either route.
     */
    @Autowired
    private FinanceAgentTransferService financeAgentTransferService;
    @Autowired
    private FinanceSynonymTransferService financeSynonymTransferService;
    @Autowired
    private FinanceFollowTransferService financeFollowTransferService;
    @Autowired
    private FinanceTradeInterestService financeTradeInterestService;
    @Autowired
    private FinanceFollowWithdrawService financeFollowWithdrawService;
    @Autowired
    private FinanceCustomTransferService financeCustomTransferService;
    @Autowired
    private FinanceBalancePayService financeBalancePayService;
    /**
     * Used only by the lot-verification listener.
     */
    @Autowired
    private CustomCommissionApplyService customCommissionApplyService;

    @Autowired
    private MqSendService mqSendService;

    /**
     * 资金交易回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "TRADE_TRANS_INFO_CALLBACK")
    public void callbackAutomaticTradeTrans(String content) throws Exception {
        FinanceCallbackEntity callbackEntity = JSON.parseObject(content, FinanceCallbackEntity.class);
        // A payload that parses to null is printed with its raw text and no service is called.
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        TRADE_TRANS_INFO:资金调拨
//        TRADE_TRANS_REVOKE_CREDIT_INFO:撤销重开
//        TRADE_TRANS_TRANSFER_INFO:账户划转TYPE:真实
//        TRADE_TRANS_AGENT_TRANSFER_INFO:上下级转账申请TYPE:真实
//        TRADE_TRANS_REFUND_INFO:代理退款TYPE:真实
//        TRADE_TRANS_ACTIVITY_GIVE_INFO:入金赠送金额资金划转TYPE:真实
//        MERCHANT_TRANS_TRANSFER_INFO:商户账户转账TYPE:真实
//        TRADE_TRANS_SYNONYM_TRANSFER_INFO:上下级代理转账TYPE:真实
//        TRADE_TRANS_FOLLOW_TRANSFER_INFO:跟单佣金提取TYPE:真实
//        TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO:佣金划转TYPE:真实
//        TRADE_TRANS_INTEREST_INFO:活期理财转账TYPE:真实
//        TRADE_TRANS_FOLLOW_WITHDRAW_INFO:跟单提现退佣TYPE:真实
//        TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO:钱包佣金提取TYPE:真实
//        TRADE_TRANS_BALANCE_INFO:抵扣申请返佣金TYPE:真实
        switch (callbackEntity.getData().getRouteType()) {
            case "TRADE_TRANS_INFO":
                financeBalanceService.callbackAutomaticAmount(callbackEntity);
                break;
            // Same service as the case above, but the transfer method; swapping these two strings
            // would send transfers down the allocation path.
            case "TRADE_TRANS_TRANSFER_INFO":
                financeBalanceService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_AGENT_TRANSFER_INFO":
                agentBalanceTransferService.callbackAutomaticAmount(callbackEntity);
                break;
            case "TRADE_TRANS_REFUND_INFO":
                financeWithdrawRefundService.callbackAutomaticAmount(callbackEntity);
                break;
            case "TRADE_TRANS_ACTIVITY_GIVE_INFO":
                financeDepositGiveService.callbackAutomaticAmount(callbackEntity);
                break;
            // Revoke-and-reopen is the only route on this queue handled by a risk service rather
            // than a finance one.
            case "TRADE_TRANS_REVOKE_CREDIT_INFO":
                riskRevokeCreditRecordService.callbackRevoke(callbackEntity);
                break;
            case "MERCHANT_TRANS_TRANSFER_INFO":
                merchantTransferService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_AGENT_TRANSFER_CUSTOM_INFO":
                financeAgentTransferService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_SYNONYM_TRANSFER_INFO":
                financeSynonymTransferService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_FOLLOW_TRANSFER_INFO":
                financeFollowTransferService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_INTEREST_INFO":
                financeTradeInterestService.callbackAutomaticTrade(callbackEntity);
                break;
            case "TRADE_TRANS_FOLLOW_WITHDRAW_INFO":
                financeFollowWithdrawService.callbackAutomaticWithdrawAmount(callbackEntity);
                break;
            case "TRADE_TRANS_CUSTOM_WALLET_TRANSFER_INFO":
                financeCustomTransferService.callbackAutomaticTransferAmount(callbackEntity);
                break;
            case "TRADE_TRANS_BALANCE_INFO":
                financeBalancePayService.callbackAutomaticAmount(callbackEntity);
                break;
        }
    }

    /**
     * 模拟账户资金交易回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "DEMO_TRADE_TRANS_INFO_CALLBACK")
    public void callbackAutomaticTradeTransDemo(String content) throws Exception {
        FinanceCallbackEntity callbackEntity = JSON.parseObject(content, FinanceCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        DEMO_TRADE_TRANS_INFO:资金调拨
        if ("DEMO_TRADE_TRANS_INFO".equals(callbackEntity.getData().getRouteType())) {
            accountApplyDemoService.callbackAutomaticAccountBalance(callbackEntity);
        }
    }

    /**
     * 批量平仓回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "CLOSE_USER_TRADES_CALLBACK")
    public void callbackCloseTrade(String content) throws Exception {
        CloseTradeCallbackEntity callbackEntity = JSON.parseObject(content, CloseTradeCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        CLOSE_USER_TRADES:批量平仓审核
        if ("CLOSE_USER_TRADES".equals(callbackEntity.getData().getRouteType())) {
            riskCloseTradeRecordService.callback(callbackEntity);
        }
    }

    /**
     * 手数校验回调
     *
     * @param content 回调参数
     */
    @JmsListener(destination = "USER_TRADES_VERIFY_CALLBACK")
    public void callbackTradeNumber(String content) throws Exception {
        AccountTradesVerifyCallbackEntity callbackEntity = JSON.parseObject(content, AccountTradesVerifyCallbackEntity.class);
        if (callbackEntity == null) {
            System.out.println("回调数据异常:" + content);
            return;
        }
//        USER_TRADES_VERIFY_CALLBACK:手数校验
        if ("USER_TRADES_VERIFY_CALLBACK".equals(callbackEntity.getData().getRouteType())) {
            customCommissionApplyService.callbackAutomaticAccountTraderVerify(callbackEntity);
        }
    }
}
