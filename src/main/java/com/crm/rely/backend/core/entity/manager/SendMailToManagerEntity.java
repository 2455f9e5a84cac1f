package com.crm.rely.backend.core.entity.manager;

import java.util.List;

import lombok.Data;

/** Request to the trading platform's manager to mail a list of logins. */
@Data
public class SendMailToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String subject;
    private String content;
    private List<Long> logins;
}
