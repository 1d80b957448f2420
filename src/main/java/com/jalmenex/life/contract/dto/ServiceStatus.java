/*
 * Enum of two service states: terminated or not found.
 */
package com.jalmenex.life.contract.dto;

public enum ServiceStatus {
    TERMINATED, NOT_FOUND
}
