/*
 * Outcome of an identification: match flag, matched insured person id and organisation id.
 */
package com.jalmenex.life.participant.api;

import java.io.Serializable;

import lombok.Data;

@Data
public class IdentificationResult implements Serializable {

    private boolean identified;
    private String insuredPersonId;
    private String organisationId;
}
