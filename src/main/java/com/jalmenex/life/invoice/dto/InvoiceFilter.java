/*
 * Invoice query: a null ownerId, status, from or to matches anything, but archived must match
 * exactly.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class InvoiceFilter implements Serializable {

    private String ownerId;
    private InvoiceStatus status;
    private DateTime from;
    private DateTime to;
    private boolean archived;
}
