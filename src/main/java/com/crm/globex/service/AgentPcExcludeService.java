/*
 * Declares one method that takes a custom login add entity, returns nothing and may throw
 * ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.custom.login.CustomLoginAddEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AgentPcExcludeService {
    void dealNewAccount(CustomLoginAddEntity customLoginAddEntity) throws ServiceException;
}
