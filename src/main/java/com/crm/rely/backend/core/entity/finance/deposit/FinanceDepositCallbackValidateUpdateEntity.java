/*
 * Carries a record id together with the serial it is matched by.
 */
package com.crm.rely.backend.core.entity.finance.deposit;

import lombok.Data;

@Data
public class FinanceDepositCallbackValidateUpdateEntity {
    private Long id;

    private String serial;
}
