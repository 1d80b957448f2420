/*
 * Groups one encrypted policy, one retention record and one premium refund record.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class InsuredHealthDataEncrypted implements Serializable {

    private PolicyEncrypted policy;
    private RetentionEncrypted retention;
    private PremiumRefundEncrypted premiumRefund;
}
