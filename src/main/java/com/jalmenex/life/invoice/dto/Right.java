/*
 * Owner-to-recipient right with a start time; createSubmission removes each one it receives
 * through RightService.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class Right implements Serializable {

    private String ownerId;
    private String recipientId;
    private DateTime validFrom;
    private DateTime createdAt;
}
