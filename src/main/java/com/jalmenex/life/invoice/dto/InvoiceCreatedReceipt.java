/*
 * Invoice id and creation time, returned by createInvoice and by changeInvoiceOwner.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class InvoiceCreatedReceipt implements Serializable {

    private String invoiceId;
    private DateTime createdAt;
}
