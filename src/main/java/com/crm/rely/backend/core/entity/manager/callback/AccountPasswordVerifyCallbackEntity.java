package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountPasswordVerifyToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountPasswordVerifyCallbackEntity {
    private Integer code;
    private AccountPasswordVerifyToManagerEntity data;
}
