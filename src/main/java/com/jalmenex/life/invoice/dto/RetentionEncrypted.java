package com.jalmenex.life.invoice.dto;

/**
 * Retention variant of the encrypted health record; it adds no fields.
 */
public class RetentionEncrypted extends HealthDataEncrypted {
}
