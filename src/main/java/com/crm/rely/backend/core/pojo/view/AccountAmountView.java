/*
 * Lombok data holder, not an entity, for a login's balance, credit and floating.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class AccountAmountView {
    private Long login;
    private Float balance;
    private Float credit;
    private Float floating;
}
