/*
 * Subtype of AccessControlRight that adds answeredOn. ANSWERED_ON holds that field's name as a
 * string, and equality also compares the parent's fields.
 */
package com.jalmenex.life.invoice.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.DateTime;

@Data
@EqualsAndHashCode(callSuper = true)
public class InsertRight extends AccessControlRight {

    public static final String ANSWERED_ON = "answeredOn";

    private DateTime answeredOn;
}
