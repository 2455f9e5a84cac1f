package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.UserDeleteToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class UserDeleteCallbackEntity {
    private Integer code;
    private UserDeleteToManagerEntity data;
}
