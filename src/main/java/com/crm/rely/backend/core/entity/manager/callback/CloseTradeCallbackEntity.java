package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.CloseTradeToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class CloseTradeCallbackEntity {
    private Integer code;
    private CloseTradeToManagerEntity data;
}
