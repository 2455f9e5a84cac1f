/*
 * Declares a check on a FinanceDepositTable row that returns true or false for its payment
 * details.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.FinanceDepositTable;
import com.crm.rely.backend.exception.ServiceException;

public interface PayValidateService {

    /**
     * 校验给定支付信息
     */
    boolean validatePay(FinanceDepositTable financeDepositTable) throws ServiceException;
}
