/*
 * Insured person entry in the store. Ident-hash code reads ownerId, insuranceId and the Person
 * from it, and the export skips entries whose ownerId is null.
 */
package com.jalmenex.life.invoice.dto;

import com.jalmenex.life.shared.cdm.Person;

import java.io.Serializable;

import lombok.Data;

@Data
public class InsuredPersonEncrypted implements Serializable {

    private String id;
    private String ownerId;
    private String insuranceId;
    private String contractNumber;
    private String policyHolderId;
    private String personalToken;
    private Person person;
    private boolean enrolled;
    private byte[] data;
}
