/*
 * Stored submission that lists its invoice ids and keeps status as a free string.
 * getSlimSubmissionsByFilter copies its fields by reflection, so the field names are what callers
 * request.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class SubmissionEncrypted implements Serializable {

    private String id;
    private String ownerId;
    private String recipientId;
    private String externalId;
    private String status;
    private List<String> invoiceIds;
    private DateTime createdAt;
    private DateTime viewedAt;
    private boolean archived;
    private byte[] data;
}
