/*
 * Batch of pairs plus until, which holds the newest included right's creation time, or the given
 * since when the batch is empty.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class IdentHashesDeltaResult implements Serializable {

    private List<IdentHashCgmUidPair> pairs;
    private DateTime until;
}
