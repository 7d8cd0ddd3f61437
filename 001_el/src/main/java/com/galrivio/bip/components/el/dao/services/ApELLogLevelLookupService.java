package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;
import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.repository.IApELLogLevelRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This services provides function to get information about log levels from db.
 * Currently just gets the log level's db ID using its name.
 */
@Component
public class ApELLogLevelLookupService implements IApELLogLevelLookupService {
    private static final Logger log = LoggerFactory.getLogger(ApELLogLevelLookupService.class);

    @Autowired
    IApELLogLevelRepository logLevelRepository;

    /**
     * Gets the log level's db ID from given name, or 0 if none is found
     */
    @Override
    public long getLogLevelId(String logLevel) {
        try {
            Optional<ApELLogLevelEntity> levelEntity = logLevelRepository.findByName(logLevel);
            if (!levelEntity.isPresent()) {
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            return levelEntity.get().getId();
        } catch (ApELInvalidEventException ex) {
            // The message says ID, but the lookup was by name.
            log.error(EventLoggingConstant.APEL_LOG_LEVEL_LOOKUP_ERROR + ex.toString());
            return 0L;
        }
    }
}
