/*
 * Declares how cached event-log records for a time window are fetched, grouped by timestamp and
 * then by a string key.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApEventLogCacheEntity;

import java.time.LocalDateTime;
import java.util.Map;

public interface IEventLogCache {

  Map<LocalDateTime, Map<String, ApEventLogCacheEntity>> getRecordsFromDb(
      LocalDateTime startTimestamp, LocalDateTime endTimestamp, boolean run);
}
