/*
 * Two states of an insurance relationship: registered or enrolled.
 */
package com.jalmenex.life.invoice.dto;

public enum InsuranceRelationshipStatus {
    REGISTERED, ENROLLED
}
