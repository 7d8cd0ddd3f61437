package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;
import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.repository.IApELCurrentValueRepository;
import com.galrivio.bip.components.el.repository.IApELOldValueRepository;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.rowset.serial.SerialBlob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This services provides function to get information about values from db.
 * Values are stored as Blob data, and can be converted to and from strings here.
 */
@Service
public class ApELValueLookupService implements IApELValueLookupService {
    /**
     * Value lookups never return null; a missing row yields a placeholder value instead.
     */
    private static final Logger log = LoggerFactory.getLogger(ApELValueLookupService.class);

    @Autowired
    private IApELOldValueRepository oldValueRepository;

    @Autowired
    private IApELCurrentValueRepository currentValueRepository;

    /**
     * Gets the old value from db as ApEL value object
     */
    @Override
    public ApELValue getOldValueById(long oldValueId) {
        ApELValue apELValue = new ApELValue();
        ApELOldValueEntity oldValueEntity = new ApELOldValueEntity();
        try {
            Optional<ApELOldValueEntity> valueEntity = oldValueRepository.findById(oldValueId);
            if (!valueEntity.isPresent()) {
                apELValue.setValueTime(new Timestamp(0L));
                apELValue.setValue(null);
                apELValue.setDataType(EventLoggingConstant.APEL_UNKNOWN);
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_UNKNOWN);
            }
            else{
                oldValueEntity = valueEntity.get();
                apELValue.setDataType(oldValueEntity.getDataType());
                apELValue.setValue(oldValueEntity.getOldValue());
                apELValue.setValueTime(oldValueEntity.getValueTime());
                return apELValue;
            }
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            // Returns the placeholder filled in before the throw.
            return apELValue;
        }
    }

    /**
     * Gets the current value from db
     */
    @Override
    public ApELValue getCurrentValueById(long currentValueId) {
        ApELValue apELValue = new ApELValue();
        ApELCurrentValueEntity currentValueEntity = new ApELCurrentValueEntity();
        Optional<ApELCurrentValueEntity> valueEntity = currentValueRepository.findById(currentValueId);
        try {
            if (!valueEntity.isPresent()) {
                apELValue.setValueTime(new Timestamp(0L));
                apELValue.setValue(null);
                apELValue.setDataType(EventLoggingConstant.APEL_UNKNOWN);
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_UNKNOWN);
            }
            else {
                currentValueEntity = valueEntity.get();

                apELValue.setDataType(currentValueEntity.getDataType());
                apELValue.setValue(currentValueEntity.getCurrentValue());
                apELValue.setValueTime(currentValueEntity.getValueTime());
                return apELValue;
            }
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return apELValue;
        }
    }

    /**
     * Util to change a data blob to a string.
     * This is required since all value data is stored in data blobs.
     */
    @Override
    public String convertBlobToString(Blob blob) {
        byte[] blobData;
        try {
            blobData = blob.getBytes(1, (int) blob.length());
        } catch (SQLException ex) {
            // After a read failure blobData is null, so null is returned instead of text, as
            // convertStringToBlob does on its failure.
            blobData = null;
            log.warn(ex.toString());
        }
        // Decodes with the platform default charset, which must match the charset used in
        // convertStringToBlob.
        return blobData == null ? null : new String(blobData);
    }

    /**
     * Util to change a string into a data blob.
     * This is required since all value data is stored in data blobs.
     */
    @Override
    public Blob convertStringToBlob(String data) {
        // Stays null if SerialBlob creation fails, so callers may receive null.
        Blob blob = null;
        // Encodes with the platform default charset; a null argument throws here.
        byte[] bytes = data.getBytes();
        try {
            blob = new SerialBlob(bytes);
        } catch (SQLException ex) {
            log.warn(ex.toString());
        }
        return blob;
    }


    /**
     * Returns Ids of old values that have equal binary value to given value.
     *
     * @return ids of the matching old values
     */
    @Override
    public List<Long> getOldValueIdsWithSameValue(Blob value) {
        List<ApELOldValueEntity> oldValueEntities = oldValueRepository.findByOldValue(value);
        List<Long> returnIds = new ArrayList<>();
        for (ApELOldValueEntity entity : oldValueEntities){
            returnIds.add(entity.getId());
        }
        return returnIds;
    }

    /*
     *  Same logic as above getOldValueIdsWithSameValue().
     *  Returns Ids of current values that have equal binary value to given value.
     */
    @Override
    public List<Long> getCurrentValueIdsWithSameValue(Blob value){
        List<ApELCurrentValueEntity> currentValueEntities = currentValueRepository.findByCurrentValue(value);
        List<Long> returnIds = new ArrayList<>();
        for (ApELCurrentValueEntity entity : currentValueEntities){
            returnIds.add(entity.getId());
        }
        return returnIds;
    }
}
