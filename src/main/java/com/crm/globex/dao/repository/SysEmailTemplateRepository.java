/*
 * Fetches email templates by code, either every row matching a list of codes or only the first row
 * for one code.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface SysEmailTemplateRepository extends BaseRepository<SysEmailTemplateTable> {

    List<SysEmailTemplateTable> getAllByCodeIn(List<String> codes);

    SysEmailTemplateTable getFirstByCode(String code);

}
