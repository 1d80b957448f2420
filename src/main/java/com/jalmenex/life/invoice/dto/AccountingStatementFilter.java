/*
 * Statement query where a null field matches anything; viewed is compared against whether viewedAt
 * is set.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class AccountingStatementFilter implements Serializable {

    private String receiverId;
    private String senderId;
    private String submissionId;
    private Boolean viewed;
}
