package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountCallbackEntity {
    private Integer code;
    private AccountToManagerEntity data;
}
