/*
 * Stored ACCESS or INSERT grant from an owner to a recipient. addAccessControlRights moves
 * consentPdf into a separate document map and keeps only consentDocumentId.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class AccessControlRight implements Serializable {

    private String id;
    private AccessControlType type;
    private String ownerId;
    private String recipientId;
    private String recipientType;
    private String recipientName;
    private boolean privateRight;
    private byte[] consentPdf;
    private String consentDocumentId;
    private DateTime createdAt;
}
