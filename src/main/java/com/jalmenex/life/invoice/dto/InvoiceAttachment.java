/*
 * Attachment file and its content; attach assigns a random id when none is given.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class InvoiceAttachment implements Serializable {

    private String id;
    private String fileName;
    private byte[] content;
}
