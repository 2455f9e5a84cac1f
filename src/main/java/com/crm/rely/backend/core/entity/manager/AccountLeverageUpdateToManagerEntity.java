package com.crm.rely.backend.core.entity.manager;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Request to the trading platform's manager to set the leverage of one login or a list of logins. */
@Data
public class AccountLeverageUpdateToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String platform;
    private Long login;
    private List<Long> logins;
    private Integer leverage;

    public void addLogins(Long login) {
        if (logins == null) {
            logins = new ArrayList<>();
        }
        logins.add(login);
    }
}
