/*
 * Declares access to system config rows: fetch one SysConfigTable by code, fetch several by a list
 * of codes, or save a row. All three throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface SysConfigService {

    /**
     * 根据编码获取
     */
    SysConfigTable getByCode(String code) throws ServiceException;

    /**
     * 根据编码集合获取
     */
    List<SysConfigTable> getByCodes(List<String> codes) throws ServiceException;

    /**
     * 保存
     */
    void save(SysConfigTable sysConfigTable) throws ServiceException;
}
