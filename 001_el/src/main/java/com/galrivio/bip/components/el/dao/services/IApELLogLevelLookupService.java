/*
 * Maps a log level name to its database id, with 0 when absent.
 */
package com.galrivio.bip.components.el.dao.services;

public interface IApELLogLevelLookupService {
    long getLogLevelId(String logLevel);
}
