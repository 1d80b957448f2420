/*
 * Switch per owner and insurance that turns payment reminders on or off.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class PaymentReminderConfiguration implements Serializable {

    private String ownerId;
    private String insuranceId;
    private boolean enabled;
}
