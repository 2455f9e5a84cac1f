/*
 * Carries login, platform, password and callbackMq for an investor password check.
 */
package com.crm.rely.backend.core.entity.account.password;

import lombok.Data;

@Data
public class AccountInvestorPasswordVerifyAddEntity {
    private Long login;
    private String platform;
    private String password;
    private String callbackMq;
}
