/*
 * Looks up email templates by code and treats a missing template as an error.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.SysEmailTemplateRepository;
import com.crm.globex.service.SysEmailTemplateService;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;
import com.google.common.base.Strings;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysEmailTemplateServiceImpl implements SysEmailTemplateService {
    @Autowired
    private SysEmailTemplateRepository repository;

    @Override
    public List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes) throws ServiceException {
        // A null or empty code list returns null. Otherwise the call throws unless at least as
        // many rows come back as codes were asked for. Example: codes [a, b] with only a stored
        // give one row, so 2 <= 1 fails and the call throws.
        if (codes != null && codes.size() > 0) {
            List<SysEmailTemplateTable> sysEmailTemplateTables = repository.getAllByCodeIn(codes);
            if (sysEmailTemplateTables != null && sysEmailTemplateTables.size() > 0 && codes.size() <= sysEmailTemplateTables.size())
                return sysEmailTemplateTables;
            throw ServiceException.exception("info_not_found");
        }
        return null;
    }

    @Override
    public SysEmailTemplateTable getByCode(String code) throws ServiceException {
        // A null or empty code returns null without a query, and a code with no template throws
        // info_not_found.
        if (Strings.isNullOrEmpty(code)) return null;
        SysEmailTemplateTable sysEmailTemplateTable = repository.getFirstByCode(code);
        if (sysEmailTemplateTable == null) throw ServiceException.exception("info_not_found");
        return sysEmailTemplateTable;
    }
}
