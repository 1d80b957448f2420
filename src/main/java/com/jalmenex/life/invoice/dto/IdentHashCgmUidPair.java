/*
 * Pairs an identHash with a cgmUid, which AccessControlServiceBean fills with the owner id.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class IdentHashCgmUidPair implements Serializable {

    private String identHash;
    private String cgmUid;
}
