/*
 * Policy variant of the encrypted health record; it adds no fields.
 */
package com.jalmenex.life.invoice.dto;

public class PolicyEncrypted extends HealthDataEncrypted {
}
