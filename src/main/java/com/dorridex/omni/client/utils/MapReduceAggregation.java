/*
 * Per-field aggregations that MapReduceController renders into reduce code; Custom gets no reduce
 * step.
 */
package com.dorridex.omni.client.utils;

public enum MapReduceAggregation {
    Sum,Avg,Max,Min,Count,Custom
}
