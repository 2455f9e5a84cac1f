package com.crm.rely.backend.dao.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the table repositories: every table has a Long identity key.
 */
@NoRepositoryBean
public interface BaseRepository<T> extends JpaRepository<T, Long> {

    /**
     * Saves a batch of rows.
     */
    default <S extends T> List<S> save(Iterable<S> entities) {
        return saveAll(entities);
    }
}
