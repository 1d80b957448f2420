/*
 * Stored accounting statement with encrypted payload bytes. createAccountingStatement fills in id,
 * senderId and createdAt, and a null viewedAt counts as unviewed.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class AccountingStatementEncrypted implements Serializable {

    private String id;
    private String senderId;
    private String receiverId;
    private String submissionId;
    private List<String> attachmentIds;
    private DateTime createdAt;
    private DateTime viewedAt;
    private boolean archived;
    private byte[] data;
}
