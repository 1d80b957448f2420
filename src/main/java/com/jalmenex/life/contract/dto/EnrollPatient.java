/*
 * Serializable enrollment request holding a p13nId, a contract number and a birth date.
 */
package com.jalmenex.life.contract.dto;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.LocalDate;

@Data
public class EnrollPatient implements Serializable {

    private String p13nId;
    private String contractNumber;
    private LocalDate birthDate;
}
