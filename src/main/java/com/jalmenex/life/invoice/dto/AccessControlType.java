/*
 * Kind of right; sameRight matches on it together with owner and recipient.
 */
package com.jalmenex.life.invoice.dto;

public enum AccessControlType {
    ACCESS, INSERT
}
