package com.galrivio.bip.components.el.repository;

import java.io.Serializable;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Basic Crud repository interface shared by the event log repositories. Extended by e.g.:
 * {@link IApELEventsRepository} {@link IApELLogLevelRepository}
 */
@NoRepositoryBean
public interface IApELRepository<T, ID extends Serializable> extends CrudRepository<T, ID> {

}
