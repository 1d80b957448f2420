/*
 * Invoice states; createInvoice starts at CREATED and createSubmission moves an invoice to
 * SUBMITTED.
 */
package com.jalmenex.life.invoice.dto;

public enum InvoiceStatus {
    CREATED, SUBMITTED, ACCEPTED, REJECTED, PAID, CANCELLED
}
