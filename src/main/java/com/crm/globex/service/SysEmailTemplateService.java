/*
 * Declares email template lookups by code: one SysEmailTemplateTable for a single code, or a list
 * for a collection of codes.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface SysEmailTemplateService {

    /**
     * 根据code集合获取
     */
    List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes) throws ServiceException;

    /**
     * 根据code获取
     */
    SysEmailTemplateTable getByCode(String code) throws ServiceException;
}
