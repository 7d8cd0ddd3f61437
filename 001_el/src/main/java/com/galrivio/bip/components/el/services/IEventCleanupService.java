package com.galrivio.bip.components.el.services;

import org.springframework.stereotype.Service;

/**
 * Supports trimming old events by id range.
 */
@Service
public interface IEventCleanupService {

    //Gets the highest event ID from the db
    long getMaxId();

    //Gets the lowest event ID from the db
    long getMinId();

    //Deletes all events where the id is lower than toId
    void removeByIdLessThan(int toId);
}
