/*
 * Stored invoice whose content is the encrypted data bytes. createInvoice overwrites id,
 * creatorId, createdAt and status (set to CREATED), and updateInvoiceOwnerKeys replaces ownerKey.
 * Archived invoices never appear in getInvoicesByOwner.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Data
public class InvoiceEncrypted implements Serializable {

    private String id;
    private String ownerId;
    private String creatorId;
    private String submissionId;
    private InvoiceStatus status;
    private String assignee;
    private boolean assigned;
    private String filingFolder;
    private LocalDate dueOn;
    private List<String> attachmentIds;
    private DateTime createdAt;
    private DateTime viewedAt;
    private boolean archived;
    private byte[] data;
    private byte[] ownerKey;
}
