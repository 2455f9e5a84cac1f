package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.AccountLeverageUpdateToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class AccountLeverageUpdateCallbackEntity {
    private Integer code;
    private AccountLeverageUpdateToManagerEntity data;
}
