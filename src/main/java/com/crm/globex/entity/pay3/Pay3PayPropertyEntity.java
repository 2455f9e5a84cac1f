/*
 * Carries the settings for one payment integration: apiSecret, a base URL, several endpoint URLs
 * and a list of payment type entries, with Lombok @Data generating its accessors.
 */
package com.crm.globex.entity.pay3;

import com.crm.globex.entity.pay3.type.Pay3PayTypePropertyEntity;

import java.util.List;

import lombok.Data;

@Data
public class Pay3PayPropertyEntity {

    // API密钥
    private String apiSecret;


    // 生成token URL
    private String tokenUrl;

    // 请求支付方式URL
    private String paymentMethodsUrl;

    private String checkoutOrderUrl;

    /**
     * Lombok derives the accessor names from this field name exactly as written: getQueryOrdeUrlr
     * and setQueryOrdeUrlr.
     */
    private String queryOrdeUrlr;

    private String callbackUrlUrl;

    private String baseUrl;

    private List<Pay3PayTypePropertyEntity> payType;
}
