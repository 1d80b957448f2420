/*
 * Serializable value holding an organisation's id and name, with Lombok-generated accessors.
 */
package com.jalmenex.life.shared.cdm;

import java.io.Serializable;

import lombok.Data;

@Data
public class Organization implements Serializable {

    private String id;
    private String name;
}
