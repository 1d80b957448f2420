package com.jalmenex.life.invoice.dto;

/**
 * Premium refund variant of the encrypted health record; it adds no fields.
 */
public class PremiumRefundEncrypted extends HealthDataEncrypted {
}
