package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.SendMailToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class SendMailCallbackEntity {
    private Integer code;
    private SendMailToManagerEntity data;
}
