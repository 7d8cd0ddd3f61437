/*
 * Reads old and current values, finds ids by blob value, and converts between strings and blobs.
 */
package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.objects.ApELValue;

import java.sql.Blob;
import java.util.List;

public interface IApELValueLookupService {
    ApELValue getOldValueById(long oldValueId);

    ApELValue getCurrentValueById(long currentValueId);

    List<Long> getOldValueIdsWithSameValue(Blob value);

    List<Long> getCurrentValueIdsWithSameValue(Blob value);

    /**
     * ApELValueLookupService uses the platform default charset in both directions.
     */
    Blob convertStringToBlob(String data);

    String convertBlobToString(Blob blob);
}
