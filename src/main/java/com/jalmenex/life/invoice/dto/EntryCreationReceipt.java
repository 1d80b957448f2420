/*
 * Result that carries an entry id and a created flag.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class EntryCreationReceipt implements Serializable {

    private String id;
    private boolean created;
}
