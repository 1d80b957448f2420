/*
 * Serializable grant from an owner to a recipient, with an insert flag and creation time; Lombok
 * generates accessors and equality.
 */
package com.jalmenex.life.common.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class GrantedRight implements Serializable {

    private String ownerId;
    private String recipientId;
    private boolean insertRight;
    private DateTime createdAt;
}
