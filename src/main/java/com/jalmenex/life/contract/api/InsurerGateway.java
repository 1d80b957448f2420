/*
 * Local interface for requests that are fire-and-forget: every method returns void and declares no
 * checked exception, so no answer comes back through the call itself. Insurance and insured person
 * ids are Nonnull throughout, and contextId, where it appears, is the only Nullable parameter.
 */
package com.jalmenex.life.contract.api;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Local;

import org.joda.time.LocalDate;

/**
 * The requests that the invoice server sends to an insurer's system, which answers later through the InsuredPersonService.
 */
@Local
public interface InsurerGateway {

    void enroll(@Nonnull String insuranceId, @Nonnull String insuredPersonId, @Nullable String contextId);

    void resign(@Nonnull String insuranceId, @Nonnull String insuredPersonId, @Nullable String contextId);

    void requestInsuredPersonData(@Nonnull String insuranceId, @Nonnull String insuredPersonId, @Nullable String contextId, boolean forceUpdate);

    /**
     * Both range bounds are required, so a caller cannot ask for an open-ended medication period.
     */
    void requestMedicationData(@Nonnull String insuranceId, @Nonnull String insuredPersonId, @Nonnull LocalDate from, @Nonnull LocalDate to,
            @Nullable String contextId);

    /**
     * This request is addressed by contract number and owner rather than by insured person id, and
     * it needs a postal address.
     */
    void sendActivationCodeLetter(@Nonnull String insuranceId, @Nonnull String contractNumber, @Nonnull String ownerId, @Nonnull String address);

    void terminateModules(@Nonnull String insuranceId, @Nonnull String insuredPersonId, @Nonnull Collection<String> moduleIds);
}
