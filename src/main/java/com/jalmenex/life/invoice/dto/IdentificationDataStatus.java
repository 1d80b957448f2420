/*
 * Three states of identification data: identified, present or not found.
 */
package com.jalmenex.life.invoice.dto;

public enum IdentificationDataStatus {
    IDENTIFIED, PRESENT, NOT_FOUND
}
