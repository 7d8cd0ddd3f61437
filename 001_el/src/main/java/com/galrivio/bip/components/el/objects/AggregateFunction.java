/*
 * Aggregate names in lowercase, so name() and valueOf match lowercase text exactly.
 */
package com.galrivio.bip.components.el.objects;

public enum AggregateFunction {
    count, sum, min, max, avg, mean, median, mode, integral, spread, stddev, first, last, top, bottom, distinct, percentile;
}
