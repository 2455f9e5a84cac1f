package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountUpdateToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountUpdateCallbackEntity {
    private Integer code;
    private AccountUpdateToManagerEntity data;
}
