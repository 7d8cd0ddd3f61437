package com.galrivio.bip.components.el.dao.entity;

import java.math.BigInteger;
import java.util.Map;

/**
 * Simple holder for cached counts such as the datasource count and per-attribute counts.
 * It is not mapped to the event log database.
 */
public class ApEventLogCacheEntity {
    /**
     * Both fields start as null until set; the map is stored as given, not copied.
     */
    private BigInteger datasourceCount;
    private Map<String, BigInteger> attributeCount;

    public Map<String, BigInteger> getAttributeCount(){
        return this.attributeCount;
    }

    public void setAttributeCount(Map<String, BigInteger> attributeCount){
        this.attributeCount = attributeCount;
    }

    public BigInteger getDatasourceCount(){
        return this.datasourceCount;
    }

    public void setDatasourceCount(BigInteger datasourceCount){
        this.datasourceCount = datasourceCount;
    }


}
