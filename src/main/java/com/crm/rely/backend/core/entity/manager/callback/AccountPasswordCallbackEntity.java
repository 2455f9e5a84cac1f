package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountPasswordToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountPasswordCallbackEntity {
    private Integer code;
    private AccountPasswordToManagerEntity data;
}
