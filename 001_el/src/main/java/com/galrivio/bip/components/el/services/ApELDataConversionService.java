/*
 * Converts event rows, which hold numeric ids into lookup tables, into event business objects
 * carrying names, and converts those objects back into rows by resolving names to ids. The
 * single-event read path resolves each id through the lookup services and caches the result per id
 * in maps kept on this singleton, so later events with the same id skip the service. The write
 * paths always ask the lookup services directly and cache nothing. The list conversion ignores
 * those caches: it reads every lookup table once per call and resolves ids from local maps,
 * writing placeholder constants where an id has no row.
 */
package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;
import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;
import com.galrivio.bip.components.el.dao.services.IApELReferenceLookupService;
import com.galrivio.bip.components.el.dao.services.IApELValueLookupService;
import com.galrivio.bip.components.el.dao.services.IApElTypeNameLookupService;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELCurrentValueRepository;
import com.galrivio.bip.components.el.repository.IApELEventSubtypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventTypeRepository;
import com.galrivio.bip.components.el.repository.IApELLogLevelRepository;
import com.galrivio.bip.components.el.repository.IApELOldValueRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceIdRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceTypeRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The ApELDataConversionService class is responsible for converting the ApEL events entity to corresponding business objects
 */

@Service
public class ApELDataConversionService {
    /**
     * Resolves type, subtype and attribute ids to names for reads, and names back to ids for
     * writes.
     */
    @Autowired
    IApElTypeNameLookupService typeNameLookupUtility;

    /**
     * Resolves reference ids to names and back, and reference type ids to names.
     */
    @Autowired
    IApELReferenceLookupService referenceLookupUtility;

    /**
     * Resolves old and current value ids to values for reads, and values to lists of matching ids
     * for writes.
     */
    @Autowired
    IApELValueLookupService valueLookupUtility;

    /**
     * The repositories below are read in full by convertApELEventList; only the reference id
     * repository is also used elsewhere, by getReferenceTypeName.
     */
    @Autowired
    private IApELEventTypeRepository eventTypeRepository;

    @Autowired
    private IApELEventSubtypeRepository eventSubtypeRepository;

    /**
     * Holds attribute name rows despite its field name; the list conversion stores them in a map
     * called actionType.
     */
    @Autowired
    private IApELAttributeNameRepository actionTypeRepository;

    @Autowired
    private IApELOldValueRepository oldValueRepository;

    @Autowired
    private IApELCurrentValueRepository currentValueRepository;

    @Autowired
    private IApELReferenceIdRepository referenceIdRepository;

    @Autowired
    private IApELReferenceTypeRepository referenceTypeRepository;

    @Autowired
    private IApELLogLevelRepository logLevelRepository;

    /**
     * These maps live on a singleton service, so cached names persist for its lifetime and are
     * shared across callers; a lookup result, even null, is cached once and never refreshed.
     * Each map is synchronized, since request threads convert events at the same time.
     */
    Map<Long, String> eventTypeNameMap = Collections.synchronizedMap(new HashMap<>());

    Map<Long, String> eventSubtypeNameMap = Collections.synchronizedMap(new HashMap<>());

    Map<Long, String> attributeNameMap = Collections.synchronizedMap(new HashMap<>());

    Map<Long, ApELValue> oldValueByIdMap = Collections.synchronizedMap(new HashMap<>());

    Map<Long, ApELValue> currentValueByIdMap = Collections.synchronizedMap(new HashMap<>());

    Map<Long, String> referenceIdNameMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Also keyed by reference id, not by reference type id, holding the type name found through
     * that id's row; a missing row is stored as APEL_UNKNOWN.
     */
    Map<Long, String> referenceIdTypeNameMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * This method will convert #{@link ApELEventsEntity} to #{@link ApELEvent}
     *
     * @param eventsEntity ApELEventsEntity mapped from table in database
     * @return Converted Business Object
     */
    public ApELEvent getApELEventInstance(ApELEventsEntity eventsEntity) {
        // A null row gives a null result rather than an empty event.
        if (eventsEntity == null) return null;
        ApELEvent apELEvent = new ApELEvent();
        apELEvent.setId(eventsEntity.getId());
        apELEvent.setTypeInfo(eventsEntity.getTypeInfo());
        apELEvent.setSubtypeInfo(eventsEntity.getSubtypeInfo());
        apELEvent.setAttributeValue(eventsEntity.getAttributeValue());
        // The datatype is inferred from the attribute value text alone, not from the stored value
        // entities. A null value has no datatype.
        if (eventsEntity.getAttributeValue() != null)
            apELEvent.setAttributeDatatype(getAttributeDataType(eventsEntity.getAttributeValue()));
        apELEvent.setUser(eventsEntity.getUser());
        apELEvent.setTime(eventsEntity.getEventTime());
        // Each id is checked for null before the lookup because the helpers take a primitive long,
        // so a null id would throw on unboxing; a null id leaves the field unset.
        if (eventsEntity.getType() != null)
            apELEvent.setType(getEventTypeName(eventsEntity.getType()));
        if (eventsEntity.getSubtype() != null)
            apELEvent.setSubtype(getEventSubtypeName(eventsEntity.getSubtype()));
        if (eventsEntity.getAttributeName() != null)
            apELEvent.setAttributeName(getAttributeName(eventsEntity.getAttributeName()));
        // Value ids resolve through the value lookup into value objects rather than strings.
        if (eventsEntity.getOldValue() != null)
            apELEvent.setOldValue(getOldValueById(eventsEntity.getOldValue()));
        if (eventsEntity.getCurrentValue() != null)
            apELEvent.setCurrentValue(getCurrentValueById(eventsEntity.getCurrentValue()));
        if (eventsEntity.getReferenceId() != null) {
            // The reference name and type name are cached separately, so each is looked up once
            // per reference id.
            apELEvent.setReferenceId(getReferenceIdName(eventsEntity.getReferenceId()));
            // The type name is found through the reference id's row, and cached under the
            // reference id.
            apELEvent.setReferenceType(getReferenceTypeName(eventsEntity.getReferenceId()));
        }

        return apELEvent;
    }

    /**
     * Labels the text "number" or "string" for the event's attribute datatype; the text is not
     * trimmed, so a leading or trailing space gives "string".
     */
    private String getAttributeDataType(String data) {
        // Both alternatives are anchored at the start and the end, so only a whole number counts:
        // "1,234.5", "-1234.5" and "-7" match; "abc", "12abc" and "abc12" do not.
        Pattern pattern = Pattern.compile("^-?([0-9]{1,3}(,[0-9]{3})*(\\.[0-9]+)?|[0-9]+(\\.[0-9]+)?)$");

        // With both anchors, find() accepts only whole-string matches. A leading plus sign, a bare
        // fraction such as ".5", and commas in the wrong place, as in "1234,567" where four digits
        // come before the comma, all give "string".
        if (pattern.matcher(data).find()) {
            return "number";
        } else {
            return "string";
        }
    }

    /**
     * Each lookup helper follows the same pattern: it checks containsKey rather than testing get
     * for null, so a null name from the service is cached as well and the service is not asked
     * again for that id. The check and the put are separate calls, so two threads missing the same
     * id at once may both query the service before either stores the result.
     */
    private String getEventTypeName(long type) {
        if (eventTypeNameMap.containsKey(type)) {
            return eventTypeNameMap.get(type);
        }
        String eventTypeName = typeNameLookupUtility.getEventTypeName(type);
        eventTypeNameMap.put(type, eventTypeName);
        return eventTypeName;
    }

    /**
     * Cached per subtype id in eventSubtypeNameMap, same pattern as for types.
     */
    private String getEventSubtypeName(long subtype) {
        if (eventSubtypeNameMap.containsKey(subtype)) {
            return eventSubtypeNameMap.get(subtype);
        }
        String subTypeName = typeNameLookupUtility.getEventSubtypeName(subtype);
        eventSubtypeNameMap.put(subtype, subTypeName);
        return subTypeName;
    }

    /**
     * Cached per attribute id in attributeNameMap.
     */
    private String getAttributeName(long attribute) {
        if (attributeNameMap.containsKey(attribute)) {
            return attributeNameMap.get(attribute);
        }
        String attributeName = typeNameLookupUtility.getAttributeName(attribute);
        attributeNameMap.put(attribute, attributeName);
        return attributeName;
    }

    /**
     * Cached per old value id; the old and current value tables are kept apart, so the same id
     * number can map to different values in the two caches.
     */
    private ApELValue getOldValueById(long oldValueId) {
        if (oldValueByIdMap.containsKey(oldValueId)) {
            return oldValueByIdMap.get(oldValueId);
        }
        ApELValue oldValue = valueLookupUtility.getOldValueById(oldValueId);
        oldValueByIdMap.put(oldValueId, oldValue);
        return oldValue;
    }

    /**
     * Same pattern as getOldValueById, against the current value lookup.
     */
    private ApELValue getCurrentValueById(long currentValueId) {
        if (currentValueByIdMap.containsKey(currentValueId)) {
            return currentValueByIdMap.get(currentValueId);
        }
        ApELValue currentValue = valueLookupUtility.getCurrentValueById(currentValueId);
        currentValueByIdMap.put(currentValueId, currentValue);
        return currentValue;
    }

    /**
     * Same pattern, against the reference lookup.
     */
    private String getReferenceIdName(long referenceId) {
        if (referenceIdNameMap.containsKey(referenceId)) {
            return referenceIdNameMap.get(referenceId);
        }
        String referenceIdName = referenceLookupUtility.getReferenceIdName(referenceId);
        referenceIdNameMap.put(referenceId, referenceIdName);
        return referenceIdName;
    }

    /**
     * Resolves in two hops: the reference id's row, read straight from its repository, gives a
     * reference type id, which the reference lookup turns into a name. If the row is missing, or
     * the lookup returns null, which makes Optional.map empty, the result is APEL_UNKNOWN, and
     * that placeholder is cached like a real name. Example: reference id 5 whose row holds type 2
     * gives the name found for type 2, stored under key 5.
     */
    private String getReferenceTypeName(long referenceId) {
        if (referenceIdTypeNameMap.containsKey(referenceId)) {
            return referenceIdTypeNameMap.get(referenceId);
        }
        String referenceTypeName = referenceIdRepository.findById(referenceId).map(ApELReferenceIdEntity::getReferenceType)
                .map(referenceLookupUtility::getReferenceTypeName).orElse(EventLoggingConstant.APEL_UNKNOWN);
        referenceIdTypeNameMap.put(referenceId, referenceTypeName);
        return referenceTypeName;
    }

    /**
     * This method will convert #{@link ApELEvent} to #{@link ApELEventsEntity}
     *
     * @param event Business Object for a particular event
     * @return ApELEventsEntity for the Database
     */
    public ApELEventsEntity getApELEventInstance(ApELEvent event) {
        // Maps each name back to an id through the lookup services with no null checks on type,
        // subtype, attribute name or reference id, so whatever those services return for a null
        // name is stored. Nothing is cached here, so every call queries the services.
        ApELEventsEntity eventEntity = new ApELEventsEntity();
        eventEntity.setId(event.getId());
        eventEntity.setType(typeNameLookupUtility.getEventTypeId(event.getType()));
        eventEntity.setTypeInfo(event.getTypeInfo());
        eventEntity.setSubtype(typeNameLookupUtility.getEventSubtypeId(event.getSubtype()));
        eventEntity.setSubtypeInfo(event.getSubtypeInfo());
        eventEntity.setAttributeName(typeNameLookupUtility.getAttributeNameId(event.getAttributeName()));
        eventEntity.setAttributeValue(event.getAttributeValue());
        // A value is matched by its text alone, ignoring its datatype and time; the first id in
        // the returned list is used, and no match, or a missing value or value text, leaves the
        // field null.
        if (event.getOldValue() != null && event.getOldValue().getValue() != null)
            eventEntity.setOldValue(valueLookupUtility.getOldValueIdsWithSameValue(event.getOldValue().getValue()).stream().findFirst().orElse(null));
        if (event.getCurrentValue() != null && event.getCurrentValue().getValue() != null)
            eventEntity.setCurrentValue(valueLookupUtility.getCurrentValueIdsWithSameValue(event.getCurrentValue().getValue()).stream().findFirst().orElse(null));
        eventEntity.setUser(event.getUser());
        eventEntity.setEventTime(event.getTime());
        eventEntity.setReferenceId(referenceLookupUtility.getReferenceIdByName(event.getReferenceId()));
        return eventEntity;
    }

    /**
     * This method will convert #{@link ApELEvent} to #{@link ApELEventsEntity}
     *
     * @param event Business Object for a particular event
     * @return ApELEventsEntity for the Database
     */
    public ApELEventsEntity getApELEventInstance(ApELEvent event, Boolean hasNullFields) {
        // Same conversion as the overload above, except that a null subtype or attribute name
        // skips its lookup, and a null or empty subtype info, attribute value or reference id is
        // not copied or looked up, leaving that entity field at its default. The type name is
        // still looked up unconditionally.
        ApELEventsEntity eventEntity = new ApELEventsEntity();
        eventEntity.setId(event.getId());
        eventEntity.setType(typeNameLookupUtility.getEventTypeId(event.getType()));
        eventEntity.setTypeInfo(event.getTypeInfo());
        if (event.getSubtype() != null)
            eventEntity.setSubtype(typeNameLookupUtility.getEventSubtypeId(event.getSubtype()));
        // isNotEmpty is false for both null and the empty string, so an empty text is not stored.
        if (StringUtils.isNotEmpty(event.getSubtypeInfo()))
            eventEntity.setSubtypeInfo(event.getSubtypeInfo());
        if (event.getAttributeName() != null)
            eventEntity.setAttributeName(typeNameLookupUtility.getAttributeNameId(event.getAttributeName()));
        if (StringUtils.isNotEmpty(event.getAttributeValue()))
            eventEntity.setAttributeValue(event.getAttributeValue());
        if (event.getOldValue() != null && event.getOldValue().getValue() != null)
            eventEntity.setOldValue(valueLookupUtility.getOldValueIdsWithSameValue(event.getOldValue().getValue()).stream().findFirst().orElse(null));
        if (event.getCurrentValue() != null && event.getCurrentValue().getValue() != null)
            eventEntity.setCurrentValue(valueLookupUtility.getCurrentValueIdsWithSameValue(event.getCurrentValue().getValue()).stream().findFirst().orElse(null));
        eventEntity.setUser(event.getUser());
        eventEntity.setEventTime(event.getTime());
        if (StringUtils.isNotEmpty(event.getReferenceId())) {
            eventEntity.setReferenceId(referenceLookupUtility.getReferenceIdByName(event.getReferenceId()));
        }
        return eventEntity;
    }

    /**
     * This method will convert list of Entities #{@link ApELEventsEntity} to list of #{@link ApELEvent}.
     *
     * @param entitites List of ApELEvents Entities.
     * @return List of converted ApELEvents Business Object.
     */
    public List<ApELEvent> convertApELEventList(List<ApELEventsEntity> entitites) {
        // Converts a whole list with a fixed number of queries: each call reads all eight lookup
        // tables in full, even for an empty list, then resolves every event from in-memory maps.
        // The singleton caches are neither read nor filled here.
        List<ApELEvent> returnList = new ArrayList<ApELEvent>();

        Map<Long, String> eventType = new HashMap<>();
        Map<Long, String> eventSubtype = new HashMap<>();
        Map<Long, String> actionType = new HashMap<>();
        Map<Long, ApELValue> oldValue = new HashMap<>();
        Map<Long, ApELValue> currentValue = new HashMap<>();
        Map<Long, String> referenceId = new HashMap<>();
        // Maps a reference id to its reference type id, so the type name takes two map hops.
        Map<Long, Long> referenceIdType = new HashMap<>();
        Map<Long, String> referenceType = new HashMap<>();
        Map<Long, String> logLevel = new HashMap<>();

        List<ApELEventTypeEntity> eventTypes = eventTypeRepository.findAll();
        List<ApELEventSubtypeEntity> eventSubtypes = eventSubtypeRepository.findAll();
        List<ApELAttributeNameEntity> actionTypes = actionTypeRepository.findAll();
        List<ApELOldValueEntity> oldValues = oldValueRepository.findAll();
        List<ApELCurrentValueEntity> currentValues = currentValueRepository.findAll();
        List<ApELReferenceIdEntity> referenceIds = referenceIdRepository.findAll();
        List<ApELReferenceTypeEntity> referenceTypes = referenceTypeRepository.findAll();
        List<ApELLogLevelEntity> logLevels = logLevelRepository.findAll();

        for (ApELEventTypeEntity entity : eventTypes) {
            eventType.put(entity.getId(), entity.getName());
        }
        for (ApELEventSubtypeEntity entity : eventSubtypes) {
            eventSubtype.put(entity.getId(), entity.getName());
        }
        for (ApELAttributeNameEntity entity : actionTypes) {
            actionType.put(entity.getId(), entity.getName());
        }
        // Value rows become value objects carrying value text, datatype and time, keyed by row id.
        for (ApELOldValueEntity entity : oldValues) {
            ApELValue value = new ApELValue();
            value.setValue(entity.getOldValue());
            value.setDataType(entity.getDataType());
            value.setValueTime(entity.getValueTime());
            oldValue.put(entity.getId(), value);
        }
        for (ApELCurrentValueEntity entity : currentValues) {
            ApELValue value = new ApELValue();
            value.setValue(entity.getCurrentValue());
            value.setDataType(entity.getDataType());
            value.setValueTime(entity.getValueTime());
            currentValue.put(entity.getId(), value);
        }
        for (ApELReferenceIdEntity entity : referenceIds) {
            referenceId.put(entity.getId(), entity.getName());
            referenceIdType.put(entity.getId(), entity.getReferenceType());
        }
        for (ApELReferenceTypeEntity entity : referenceTypes) {
            referenceType.put(entity.getId(), entity.getName());
        }
        for (ApELLogLevelEntity entity : logLevels) {
            logLevel.put(entity.getId(), entity.getName());
        }

        // The list must not be null, since the loop dereferences it; the output keeps the input
        // order, one event per row.
        for (ApELEventsEntity entity : entitites) {
            ApELEvent apELEvent = new ApELEvent();
            apELEvent.setId(entity.getId());
            apELEvent.setUser(entity.getUser());
            apELEvent.setTime(entity.getEventTime());
            // An id with no row in its table, including a null id when no row has a null id, gives
            // the APEL_ID_NOT_FOUND placeholder instead of leaving the name unset as
            // getApELEventInstance does.
            if (eventType.containsKey(entity.getType()))
                apELEvent.setType(eventType.get(entity.getType()));
            else
                apELEvent.setType(EventLoggingConstant.APEL_ID_NOT_FOUND);
            apELEvent.setTypeInfo(entity.getTypeInfo());
            if (eventSubtype.containsKey(entity.getSubtype()))
                apELEvent.setSubtype(eventSubtype.get(entity.getSubtype()));
            else
                apELEvent.setSubtype(EventLoggingConstant.APEL_ID_NOT_FOUND);
            apELEvent.setSubtypeInfo(entity.getSubtypeInfo());
            if (actionType.containsKey(entity.getAttributeName()))
                apELEvent.setAttributeName(actionType.get(entity.getAttributeName()));
            else
                apELEvent.setAttributeName(EventLoggingConstant.APEL_ID_NOT_FOUND);
            apELEvent.setAttributeValue(entity.getAttributeValue());
            // A missing value id yields an empty value object, not null, unlike the single-event
            // conversion, which leaves the field unset.
            if (oldValue.containsKey(entity.getOldValue()))
                apELEvent.setOldValue(oldValue.get(entity.getOldValue()));
            else
                apELEvent.setOldValue(new ApELValue());
            if (currentValue.containsKey(entity.getCurrentValue()))
                apELEvent.setCurrentValue(currentValue.get(entity.getCurrentValue()));
            else
                apELEvent.setCurrentValue(new ApELValue());
            // The log level is only set here, not in the single-event conversion; the stored name
            // goes through ApELLogLevel.fromString, and an unknown id leaves the level unset
            // rather than using a placeholder.
            if (logLevel.containsKey(entity.getLogLevel()))
                apELEvent.setLogLevel(ApELLogLevel.fromString(logLevel.get(entity.getLogLevel())));
            // Example: event reference id 7 whose row holds type id 3 gets row 7's name and type
            // 3's name; if type 3 has no row, the name is set but the type becomes
            // APEL_ID_NOT_FOUND.
            if (referenceId.containsKey(entity.getReferenceId())) {
                apELEvent.setReferenceId(referenceId.get(entity.getReferenceId()));
                if (referenceIdType.containsKey(entity.getReferenceId())) {
                    if (referenceType.containsKey(referenceIdType.get(entity.getReferenceId())))
                        apELEvent.setReferenceType(referenceType.get(referenceIdType.get(entity.getReferenceId())));
                    else
                        apELEvent.setReferenceType(EventLoggingConstant.APEL_ID_NOT_FOUND);
                } else
                    apELEvent.setReferenceType(EventLoggingConstant.APEL_ID_NOT_FOUND);
            } else {
                // Without a reference row, both fields take the placeholder.
                apELEvent.setReferenceId(EventLoggingConstant.APEL_ID_NOT_FOUND);
                apELEvent.setReferenceType(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            returnList.add(apELEvent);
        }
        return returnList;
    }

}
