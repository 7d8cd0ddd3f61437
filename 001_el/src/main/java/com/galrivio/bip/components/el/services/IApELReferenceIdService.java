/*
 * Declares renaming a reference id, reporting the outcome as a boolean.
 */
package com.galrivio.bip.components.el.services;

import org.springframework.stereotype.Service;

@Service
public interface IApELReferenceIdService {
    boolean changeReferenceIdName(String oldRefID, String newRefID);
}
