/*
 * Re-checks a deposit callback with the payment provider before it is accepted. validatePay skips
 * deposits that have no callback-validation queue or another pay type. For the handled type it
 * calls callbackValidate, which decrypts the channel settings with a key from system config and
 * verifies the stored callback's signed payload with the API secret. It then fetches an access
 * token, queries the order by requestId, and accepts only when both sides report COMPLETED with a
 * positive received amount. Any exception or unexpected response gives false.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.entity.Pay3PayCallbackEntity;
import com.crm.globex.entity.pay3.Pay3PayPropertyEntity;
import com.crm.globex.entity.pay3.type.Pay3PayTypePropertyEntity;
import com.crm.globex.service.PayValidateService;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.entity.finance.deposit.FinanceDepositCallbackValidateUpdateEntity;
import com.crm.rely.backend.core.pojo.table.FinanceDepositTable;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.util.AESUtil;
import com.crm.rely.backend.util.HttpUtil;
import com.google.common.base.Strings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.jsoup.Connection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PayValidateServiceImpl implements PayValidateService {
    private static final Logger log = Logger.getLogger(PayValidateServiceImpl.class);
    @Autowired
    private SysConfigService sysConfigService;


    /**
     * Builds an HMAC key from the UTF-8 bytes of the secret. Keys.hmacShaKeyFor rejects keys
     * shorter than 256 bits, and a bad signature or malformed token throws; callers turn either
     * into false.
     */
    public static Claims parseJwt(String payload, String secret) {
        SecretKey key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        return Jwts.parser().verifyWith(key)
                .build().parseSignedClaims(payload).getPayload();
    }

    /**
     * Sends the API secret and client id as headers on a GET. The status code is only logged, and
     * the result is the accessToken field of the body, or null when that field is absent.
     */
    public static String getToken(String clientId, String apiSecret, String url) throws Exception {
        Map<String, String> heardMap = new LinkedHashMap<>();
        heardMap.put("api-secret", apiSecret);
        heardMap.put("client-id", clientId);
        log.info("url:" + url);
        log.info("resuest--client-id:" + clientId);

        Connection.Response tokenResponse = HttpUtil.get(url, heardMap);
        // 解析tokens值
        String tokensStr = tokenResponse.body();
        log.info("respose--code:" + tokenResponse.statusCode());

        JSONObject jsonObject = JSONObject.parseObject(tokensStr);
        return jsonObject.getString("accessToken");

    }

    @Override
    public boolean validatePay(FinanceDepositTable financeDepositTable) throws ServiceException {
        // An empty queue name returns true straight away, so no lookup is made for such deposits.
        if (Strings.isNullOrEmpty(financeDepositTable.getCallbackValidateMq())) {
            //如果 callbackValidateMq 为空，认为无需主动反查
            return true;
        }
        try {
            boolean result;
            // A null pay type throws inside the try and ends as false.
            switch (financeDepositTable.getPayType()) {
                case "PAY3_PAY_KEY":
                    result = callbackValidate(financeDepositTable);
                    break;
                default:
                    // Pay types without a validator are accepted as they are.
                    return true;
            }
            return result;
        } catch (Exception e) {
            log.error(String.format("callbackValidate error,%s", e.getMessage()));
        }
        // Reached only after an exception has been caught and logged.
        return false;

    }


    /**
     * Returns true only when the provider confirms the order as COMPLETED. Errors in decrypting
     * the settings propagate as ServiceException, while every later failure is logged and returns
     * false.
     */
    public boolean callbackValidate(FinanceDepositTable table) throws ServiceException {
        if (table == null) {
            log.error("callbackEntity is null");
            return false;
        }
        FinanceDepositCallbackValidateUpdateEntity financeDepositCallbackValidateUpdateEntity = new FinanceDepositCallbackValidateUpdateEntity();
        financeDepositCallbackValidateUpdateEntity.setId(table.getId());
        financeDepositCallbackValidateUpdateEntity.setSerial(table.getSerial());
        if (Strings.isNullOrEmpty(table.getCallbackData())) {
            log.error("pay3pay callbackValidate error,callbackData is null");
            return false;
        }
        // This sits outside the try blocks, so a missing key or bad settings throws to the caller.
        Pay3PayPropertyEntity payProperty = getPayProperty(table.getRemittanceChannelProperty(), Pay3PayPropertyEntity.class);

        Pay3PayCallbackEntity callbackEntity = JSON.parseObject(table.getCallbackData(), Pay3PayCallbackEntity.class);

        Claims claims = null;
        try {
            // The signature is checked with the channel's API secret; any parse or verification
            // failure rejects the callback.
            claims = parseJwt(callbackEntity.getPayload(), payProperty.getApiSecret());
        } catch (Exception e) {
            log.error(String.format("pay3pay callbackValidate error,%s", e.getMessage()));
            return false;
        }

        try {
            // A missing requestId or type claim throws on toString and ends in the catch below as
            // false.
            String requestId = claims.get("requestId").toString();
            String type = claims.get("type").toString();
            // The data claim is re-serialized and parsed so that its orderStatus can be compared
            // with the provider's answer.
            Pay3PayCallbackEntity callDataEntity = JSON.parseObject(JSON.toJSONString(claims.get("data")), Pay3PayCallbackEntity.class);
            log.info(String.format(" callbackValidate pay3pay callback data:%s", JSON.toJSONString(callDataEntity)));
            if (Strings.isNullOrEmpty(requestId) || !"pay3-sdk-transaction-status".equals(type)) {
                log.error(String.format("pay3pay callbackValidate error,requestId:%s,type:%s", requestId, type));
                return false;
            }
            String clientId = null;
            List<Pay3PayTypePropertyEntity> typeList = payProperty.getPayType();
            // Uses the client id of the first pay type whose bank code matches; with no match,
            // clientId stays null and is still sent.
            for (Pay3PayTypePropertyEntity payTypePropertyEntity : typeList) {
                if (table.getBankCode().equals(payTypePropertyEntity.getBankCode())) {
                    clientId = payTypePropertyEntity.getClientId();
                    break;
                }
            }
            String accessToken = getToken(clientId, payProperty.getApiSecret(), payProperty.getBaseUrl() + payProperty.getTokenUrl());
            Map<String, String> heardMap = new LinkedHashMap<>();
            heardMap.put("Accept", "application/json");
            heardMap.put("Content-Type", "application/json");
            heardMap.put("access-token", accessToken);
            // The format placeholders in the query URL are filled in order with requestId and then
            // clientId.
            String url = String.format(payProperty.getBaseUrl() + payProperty.getQueryOrdeUrlr(), requestId, clientId);
            Connection.Response response = HttpUtil.get(url, heardMap);
            log.info(String.format("url:%s,body:%s", url, response.body()));
            JSONObject responseEntity = JSON.parseObject(response.body());
            if (200 == response.statusCode() && responseEntity != null && responseEntity.size() != 0) {
                // Only the first element of the returned data array is checked.
                JSONObject jsonData = JSONArray.parseArray(responseEntity.getString("data")).getJSONObject(0);
                if (jsonData == null) {
                    log.error(String.format("pay3pay callbackValidate error,data:%s", responseEntity.toJSONString()));
                    return false;
                }
                // A missing or non-positive amount rejects; for example, receivedAmount "0"
                // compares equal to zero and returns false.
                if (jsonData.getString("receivedAmount") != null && new BigDecimal(jsonData.getString("receivedAmount")).compareTo(BigDecimal.ZERO) > 0) {
                    // Both the queried order and the signed callback must say COMPLETED.
                    if ("COMPLETED".equals(jsonData.getString("orderStatus")) && "COMPLETED".equals(callDataEntity.getOrderStatus())
                    ) {
                        return true;
                    }
                    if ("FAILED".equals(jsonData.getString("orderStatus")) || "ABANDONED".equals(jsonData.getString("orderStatus"))) {
                        log.error(String.format("pay3pay callbackValidate error,data:%s", responseEntity.toJSONString()));
                        return false;
                    }
                } else {
                    log.error(String.format("pay3pay receivedAmount is null,data:%s", responseEntity.toJSONString()));
                    return false;
                }
            } else {
                log.error(String.format("pay3pay callbackValidate error,status:%s,body:%s", response.statusCode(), response.body()));
                return false;
            }
        } catch (Exception e) {
            log.error(String.format("pay3pay callbackValidate error,%s", e.getMessage()));
            return false;
        }
        // A positive amount with any other status, such as a status still in progress or one that
        // is COMPLETED on only one side, falls through to false.
        return false;

    }

    /**
     * Decrypts the stored settings with the key from system config and maps the JSON to the given
     * type; a null result throws system_error.
     */
    protected <T> T getPayProperty(String property, Class<T> tClass) throws ServiceException {
        String propertyValue = AESUtil.decrypt(property, getPropertyKey());
        T object = JSON.parseObject(propertyValue, tClass);
        if (object == null) {
            throw new ServiceException("system_error");
        }
        return object;
    }

    private String getPropertyKey() throws ServiceException {
        // Without a FINANCE_PROPERTY_KEY entry no channel settings can be decrypted, so this
        // throws system_error.
        SysConfigTable table = sysConfigService.getByCode("FINANCE_PROPERTY_KEY");
        if (table == null) {
            throw ServiceException.exception("system_error");
        }
        return table.getValue();
    }

}
