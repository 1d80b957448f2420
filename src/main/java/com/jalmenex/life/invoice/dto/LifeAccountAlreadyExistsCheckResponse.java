/*
 * Answer saying whether an account exists, together with an insurance id.
 */
package com.jalmenex.life.invoice.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class LifeAccountAlreadyExistsCheckResponse implements Serializable {

    private boolean accountExists;
    private String insuranceId;
}
