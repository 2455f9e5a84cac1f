/*
 * Looks up system config rows by code, by a list of codes, or by id plus code. It also has locked
 * find variants for reading before writing, and an existence check.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface SysConfigRepository extends BaseRepository<SysConfigTable> {

    List<SysConfigTable> getByCodeIn(List<String> codes);

    /**
     * This is a single-result query, so two rows with the same code make Spring Data throw instead
     * of picking one.
     */
    SysConfigTable getByCode(String code);

    SysConfigTable getByIdAndCode(Long id, String code);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    SysConfigTable findByCode(String code);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    SysConfigTable findByIdAndCode(Long id, String code);

    boolean existsByCode(String code);

}
