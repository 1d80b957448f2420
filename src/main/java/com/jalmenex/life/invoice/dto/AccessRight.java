/*
 * Bare owner and recipient pair; issueAccessRights turns each one into an ACCESS right.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class AccessRight implements Serializable {

    private String ownerId;
    private String recipientId;
}
