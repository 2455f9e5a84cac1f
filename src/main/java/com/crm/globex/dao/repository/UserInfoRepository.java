/*
 * Loads one user info row by its id, and the First prefix caps the query at a single row.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.UserInfoTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface UserInfoRepository extends BaseRepository<UserInfoTable> {

    UserInfoTable getFirstById(Long id);

}
