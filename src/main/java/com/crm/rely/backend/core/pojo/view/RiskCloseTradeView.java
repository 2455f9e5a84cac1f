/*
 * Lombok data holder, not an entity, pairing a login with its platform.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class RiskCloseTradeView {
    private Long login;
    private String platform;
}
