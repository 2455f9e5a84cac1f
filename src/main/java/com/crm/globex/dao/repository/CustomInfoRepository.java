/*
 * Reads one CustomInfoTable row by id, either plainly through getFirstById or locked for writing
 * through findFirstById.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomInfoRepository extends BaseRepository<CustomInfoTable> {

    CustomInfoTable getFirstById(Long id);

    /**
     * The lock requires an active transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomInfoTable findFirstById(Long id);
}
