/*
 * Abstract base for an insured person's encrypted record: a validity window, opaque data bytes and
 * an attached key container.
 */
package com.jalmenex.life.invoice.dto;

import com.jalmenex.life.common.dto.KeyContainer;

import java.io.Serializable;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public abstract class HealthDataEncrypted implements Serializable {

    private String id;
    private String insuredPersonId;
    private DateTime validFrom;
    private DateTime validTo;
    private byte[] data;
    private KeyContainer keyContainer;
}
