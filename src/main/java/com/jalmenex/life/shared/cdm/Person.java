/*
 * Serializable person record of first name, last name and birth date, with Lombok accessors.
 */
package com.jalmenex.life.shared.cdm;

import java.io.Serializable;

import lombok.Data;
import org.joda.time.LocalDate;

@Data
public class Person implements Serializable {

    private String firstName;
    private String lastName;
    private LocalDate birthDate;
}
