/*
 * Encrypted receipt for one invoice, owner and recipient; storeReceipt gives it a random id when
 * it has none.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class InvoiceReceiptEncrypted implements Serializable {

    private String id;
    private String invoiceId;
    private String ownerId;
    private String recipientId;
    private byte[] data;
}
