/*
 * Turns an event-log filter into a JPA criteria predicate over event rows, for Spring Data
 * specification queries. On each toPredicate call, the type, subtype and attribute name are
 * resolved from names to row ids through three lookup repositories. The status and the two dates
 * are compared directly. All parts are joined with AND, and results come newest first.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity_;
import com.galrivio.bip.components.el.objects.EvenLogFilterDTO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each filter its own instance. The repositories are field-injected after
 * the constructor runs, so an instance must come from the Spring container before toPredicate is
 * called, or they are null.
 */
@Component
@Scope("prototype")
public class SearchSpecification implements Specification<ApELEventsEntity>{

    private final EvenLogFilterDTO searchFilter;
    @Autowired
    private IApELEventTypeRepository eventTypeRepo;
    @Autowired
    private IApELEventSubtypeRepository eventSubtypeRepo;
    @Autowired
    private IApELAttributeNameRepository eventActionTypeRepo;
    
    public SearchSpecification(EvenLogFilterDTO searchFilter){
        this.searchFilter = searchFilter;
    }
    @Override
    public Predicate toPredicate(Root<ApELEventsEntity> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        final Optional<ApELEventTypeEntity> eventTypeEntity = eventTypeRepo.findByName(searchFilter.getType());
        final Optional<ApELEventSubtypeEntity> subtypeEntity = eventSubtypeRepo.findByName(searchFilter.getSubtype());
        final Optional<ApELAttributeNameEntity> actionEntity = eventActionTypeRepo.findByName(searchFilter.getName());
        String actionTypeInfo = searchFilter.getStatus();
        List<Predicate> predicates = new ArrayList<>();
        // A name that resolves matches on its id. A non-empty name that resolves to nothing adds
        // an always-false disjunction, so the query returns no rows instead of ignoring the
        // filter. An empty name adds nothing. Subtype and attribute name below follow the same
        // rule.
        if (!eventTypeEntity.isEmpty()) {
            predicates.add(builder.equal(root.get(ApELEventsEntity_.type), eventTypeEntity.get().getId()));
        } else if (StringUtils.isNotEmpty(searchFilter.getType())) {
            predicates.add(builder.disjunction());
        }
        if (!subtypeEntity.isEmpty()) {
            predicates.add(builder.equal(root.get(ApELEventsEntity_.subtype), subtypeEntity.get().getId()));
        } else if (StringUtils.isNotEmpty(searchFilter.getSubtype())) {
            predicates.add(builder.disjunction());
        }
        if (!actionEntity.isEmpty()) {
            predicates.add(builder.equal(root.get(ApELEventsEntity_.attributeName), actionEntity.get().getId()));
        } else if (StringUtils.isNotEmpty(searchFilter.getName())) {
            predicates.add(builder.disjunction());
        }
        // Status is matched as given against the attribute value; it is not resolved through a
        // repository.
        if(StringUtils.isNotEmpty(actionTypeInfo)){
            predicates.add(builder.equal(root.get(ApELEventsEntity_.attributeValue), actionTypeInfo));
        }

        // Dates are yyyy-MM-dd strings widened to whole days: the start gets midnight and the end
        // its last nanosecond, so the end day is fully included. Any other form makes
        // LocalDateTime.parse throw DateTimeParseException.
        if(StringUtils.isNotEmpty(searchFilter.getStartDate()) && StringUtils.isNotEmpty(searchFilter.getEndDate())) {
            predicates.add(builder.between(root.get(ApELEventsEntity_.eventTime), LocalDateTime.parse(searchFilter.getStartDate() + "T00:00:00.000000000"), LocalDateTime.parse(searchFilter.getEndDate() + "T23:59:59.999999999")));
        }
        else if (StringUtils.isNotEmpty(searchFilter.getStartDate())){
            predicates.add(builder.greaterThanOrEqualTo(root.get(ApELEventsEntity_.eventTime), LocalDateTime.parse(searchFilter.getStartDate() + "T00:00:00.000000000")));
        }
        else if (StringUtils.isNotEmpty(searchFilter.getEndDate())){
            predicates.add(builder.lessThanOrEqualTo(root.get(ApELEventsEntity_.eventTime), LocalDateTime.parse(searchFilter.getEndDate() + "T23:59:59.999999999")));
        }
        // Ordering is set on the query itself, newest event first.
        query.orderBy(builder.desc(root.get(ApELEventsEntity_.eventTime)));
        // With no predicates, and() of an empty array is an always-true conjunction, so an empty
        // filter matches every event.
        return builder.and(predicates.toArray(new Predicate[predicates.size()]));
    }
}
