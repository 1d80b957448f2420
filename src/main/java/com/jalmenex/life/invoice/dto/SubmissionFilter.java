/*
 * Submission query where a null field matches anything; getSubmissionsByFilter returns every match
 * newest first, without paging.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class SubmissionFilter implements Serializable {

    private String ownerId;
    private String recipientId;
    private String status;
    private DateTime from;
    private DateTime to;
}
