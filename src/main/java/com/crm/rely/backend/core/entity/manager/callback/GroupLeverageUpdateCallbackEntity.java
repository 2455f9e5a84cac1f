package com.crm.rely.backend.core.entity.manager.callback;

import com.crm.rely.backend.core.entity.manager.GroupLeverageUpdateToManagerEntity;

import lombok.Data;

/** Manager answer: code and the request sent, with its results filled in. */
@Data
public class GroupLeverageUpdateCallbackEntity {
    private Integer code;
    private GroupLeverageUpdateToManagerEntity data;
}
