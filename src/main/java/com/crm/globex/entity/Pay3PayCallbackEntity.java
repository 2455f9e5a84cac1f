package com.crm.globex.entity;

import lombok.Data;

/**
 * PAY3 callback body: the signed payload, and the order status inside its data claim.
 */
@Data
public class Pay3PayCallbackEntity {

    private String payload;

    private String orderStatus;
}
