/*
 * Lombok data holder for a login's balance, equity and margin as Float, with floating as Double.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class AccountInfoView {
    private Long login;
    private Float balance;
    private Float equity;
    private Float margin;
    private Double floating;
}
