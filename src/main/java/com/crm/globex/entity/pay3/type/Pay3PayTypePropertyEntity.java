package com.crm.globex.entity.pay3.type;

import lombok.Data;

/**
 * One pay type of the PAY3 channel property: the bank code it serves and its client id.
 */
@Data
public class Pay3PayTypePropertyEntity {

    private String bankCode;

    private String clientId;
}
