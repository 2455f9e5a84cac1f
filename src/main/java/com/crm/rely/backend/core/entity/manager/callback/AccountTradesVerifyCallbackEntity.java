package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountTradesVerifyToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountTradesVerifyCallbackEntity {
    private Integer code;
    private AccountTradesVerifyToManagerEntity data;
}
