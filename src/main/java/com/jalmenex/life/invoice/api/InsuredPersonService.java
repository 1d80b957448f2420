package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.common.security.annotations.RequiresAny;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.invoice.dto.EntryCreationReceipt;
import com.jalmenex.life.invoice.dto.IdentificationDataStatus;
import com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus;
import com.jalmenex.life.invoice.dto.InsuredHealthDataEncrypted;
import com.jalmenex.life.invoice.dto.InsuredPersonEncrypted;
import com.jalmenex.life.invoice.dto.LifeAccountAlreadyExistsCheckResponse;
import com.jalmenex.life.invoice.dto.PolicyEncrypted;
import com.jalmenex.life.invoice.dto.PremiumRefundEncrypted;
import com.jalmenex.life.invoice.dto.RetentionEncrypted;
import com.jalmenex.life.participant.api.IdentificationResult;
import com.jalmenex.life.participant.dto.PadLine;
import com.jalmenex.life.shared.cdm.Person;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Remote
@RequiresAny("invoice")
public interface InsuredPersonService {

    /**
     * Checks if the given participant has already an account in Life.
     *
     * @param ownerId p13n ID of the participant.
     * @param enrollingInsuranceId identifier of the insurance.
     * @return the response object
     */
    @NonXA
    @Nonnull
    LifeAccountAlreadyExistsCheckResponse checkLifeAccountExists(@Nonnull String ownerId, @Nonnull String enrollingInsuranceId);

    /**
     * Checks if the enrolling insurer is the insurer of the current insured person or not.
     *
     * @param enrollingOwnerId the p13nId of the participant on behalf of whom the enrollment can be done.
     * @param enrollingPersonId the ID of the person we want to enroll. Probably p13n ID of the participant, but can also be the ID of an
     * insured person.
     * @param enrollingInsuranceId identifier of the insurance.
     * @param enrollingBirthDate birth date of the person being enrolled. On consistency check differences between entered birth date and
     * birth date on insurer side are tolerated.
     * @param contextId On insurer side used for auditing the enrollment. Has to be unique. Insurer context id is used if empty.
     * @return {@code true} if the enrolling insurer is the insurer of the current insured person. Otherwise, it returns {@code false}.
     */
    @NonXA
    @Nonnull
    Boolean checkEnrollmentForInvoiceManagement(@Nonnull String enrollingOwnerId, @Nonnull String enrollingPersonId, @Nonnull String enrollingInsuranceId,
            @Nonnull LocalDate enrollingBirthDate, @Nullable String contextId);

    /**
     * This method enrolls the given participant for invoice management services. On insurer side this is logged as participant enrollment.
     *
     * @param personalToken used for authentication. If further actions are done on insurer side also used for storing authenticated context.
     * Can be {@code null} for cases where the participant isn't yet logged in. This can happen in combination with consent flow.
     * @param enrollPatient Object holding the necessary data. The p13n ID of the participant can be empty and will be filled on enrollment
     * success. For facilitating linking the p13n ID to participant's local ID ensure that they're equal.
     * @param enrollingInsuranceId insurer that shall receive the request. If {@code null} life insurer of enrolled participant is used.
     * @param reEnroll {@code true} if enrollment shall be done again. If {@code true} the functionality of {@code enrollParticipant} is
     * used. The caller shall know for which insured person the current token is valid!
     * @param contextId On insurer side used for auditing the enrollment. Has to be unique. Insurer context id is used if empty.
     */
    void enrollParticipantForInvoiceManagement(@Nullable String personalToken, @Nonnull EnrollPatient enrollPatient, @Nullable String enrollingInsuranceId,
            boolean reEnroll, @Nullable String contextId);

    /**
     * This method enrolls the given insurant for invoice management services. On insurer side this is logged as participant enrollment.
     *
     * @param personalToken used for authentication. If further actions are done on insurer side also used for storing authenticated context.
     * @param enrollInsurant Object holding the necessary data. The p13n ID of the participant can be empty and will be filled on enrollment
     * success. For facilitating linking the p13n ID to participant's local ID ensure that they're equal.
     * @param enrollingInsuranceId insurer that shall receive the request. If {@code null} life insurer of enrolled participant is used.
     * @param reEnroll {@code true} if enrollment shall be done again. If {@code true} the functionality of {@code enrollParticipant} is
     * used. The caller shall know for which insured person the current token is valid!
     * @param contextId On insurer side used for auditing the enrollment. Has to be unique. Insurer context id is used if empty.
     */
    void enrollInsurantForInvoiceManagement(@Nonnull String personalToken, @Nonnull EnrollPatient enrollInsurant,
            @Nullable String enrollingInsuranceId, boolean reEnroll, @Nullable String contextId);

    /**
     * Enrolls an insurant for invoice management for first level consent approach.
     *
     * @param personalToken  used for authentication. If further actions are done on insurer side also used for storing authenticated context.
     * @param contractNumber is a contract number
     * @param insuranceId    is an insurance id
     * @param contextId      identification id
     */
    void enrollInsuredPersonForInvoiceManagement(@Nonnull String personalToken, @Nonnull String contractNumber, @Nonnull String insuranceId,
            @Nullable String contextId);

    /**
     * Resigns the calling participant from invoice management on the behalf of the Mobile Client.
     *
     * @param personalToken the auth token of the participant
     * @param contextId The context/transaction id
     */
    void resignInsuredPersonForInvoiceManagement(@Nonnull String personalToken, @Nullable String contextId);

    /**
     * Requests the current data of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the insured person to get data for.
     * @param contextId             transaction identifier (will be generated if {@code null})
     * @return The current data of the insured person.
     * @throws com.jalmenex.life.contract.exceptions.InsurerSystemException is thrown if message could not be handled correctly by the insurer.
     */
    @NonXA
    @Nonnull
    InsuredHealthDataEncrypted getCurrentInsuredHealthData(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable String contextId);

    /**
     * Requests the current premium refund of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get premium assessments for.
     * @param contextId             transaction identifier (will be generated if {@code null})
     * @return Collection of premiumRefund anmd their terms and limitations
     */
    @NonXA
    @Nonnull
    PremiumRefundEncrypted getCurrentPremiumRefund(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable String contextId);

    /**
     * Requests the current retention of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get deductibles for.
     * @param contextId             transaction identifier (will be generated if {@code null})
     * @return The current Retentions of the insured person
     */
    @NonXA
    @Nonnull
    RetentionEncrypted getCurrentRetention(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable String contextId);

    /**
     * Requests the current policy of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get data for.
     * @param contextId             transaction identifier (will be generated if {@code null})
     * @return The current policy of the insured person
     * @throws com.jalmenex.life.contract.exceptions.InsurerSystemException is thrown if message could not be handled correctly by the insurer.
     */
    @NonXA
    @Nonnull
    PolicyEncrypted getCurrentPolicy(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable String contextId);

    /**
     * Requests the current premium refunds of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get premium assessments for.
     * @param from                  Start of time range to get premium assessments for.
     * @param to                    End of time range to get premium assessments for.
     * @param ids                   Optional ids. If ids set only premium refunds included.
     * @return Collection of premiumRefund anmd their terms and limitations
     */
    @NonXA
    @Nonnull
    Collection<PremiumRefundEncrypted> getPremiumRefunds(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable DateTime from, @Nullable DateTime to, @Nullable Collection<String> ids);

    /**
     * Requests the currently valid retentions of the Insured Person associated with the given Insured Person ID from the insurer and
     * returns them.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get deductibles for.
     * @param from                  Start of time range to get deductible for.
     * @param to                    End of time range to get deductible for.
     * @param ids                   Optional ids. If ids set only retentions included.
     * @return Collection of deductibles and their terms and limitations
     */
    @NonXA
    @Nonnull
    Collection<RetentionEncrypted> getRetentions(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable DateTime from, @Nullable DateTime to, @Nullable Collection<String> ids);

    /**
     * Requests the policies of the Insured Person associated with the given Insured Person ID from the insurer and returns.
     *
     * @param personalToken         Used by the insurer or the invoice management system to detect the proper authorization.
     * @param insuredPersonToLookup Identifier of the person to get data for.
     * @param from                  Start of time range to get deductible for.
     * @param to                    End of time range to get deductible for.
     * @param ids                   Optional ids. If ids set only policies included.
     * @return The current data of the insured person.
     * @throws com.jalmenex.life.contract.exceptions.InsurerSystemException is thrown if message could not be handled correctly by the insurer.
     */
    @NonXA
    @Nonnull
    Collection<PolicyEncrypted> getPolicies(@Nonnull String personalToken, @Nonnull String insuredPersonToLookup, @Nullable DateTime from, @Nullable DateTime to, @Nullable Collection<String> ids);

    /**
     * Request insured person data for multiple contract holders.
     *
     * @param personalToken      Used by the insurer or the invoice management system to detect the proper authorization.
     * @param contractIds        One or more identifiers of contract holders to indicate which data should be returned.
     * @return data of multiple insured persons.
     * @throws com.jalmenex.life.contract.exceptions.InsurerSystemException is thrown if message could not be handled correctly by the insurer.
     */
    @NonXA
    @Nonnull
    Collection<InsuredPersonEncrypted> getInsuredPersonData(@Nonnull String personalToken, @Nonnull String contractIds);

    /**
     * Check registration for given personal key
     *
     * @param personalToken is a personal key
     * @param insuranceId is insurance id
     * @return {@code true} is registered personal, overwise {@code false}
     */
    @NonXA
    boolean isRegistered(@Nonnull String personalToken, @Nonnull String insuranceId);

    /**
     * Retrieve person data for a single insured person from the insurance system referred by personalToken
     *
     * @param personalToken The personal token of the insured person
     * @param contextId Context identifier
     * @param forceUpdate Update without waiting for next automatic Update
     */
    @NonXA
    void triggerInsuredPersonDataUpdate(@Nonnull String personalToken, @Nullable String contextId, boolean forceUpdate);

    /**
     * Stores Insured Health data
     *
     * @param premiumRefunds premiumRefunds
     * @param retentions retentions
     * @param policies policies
     */
    @NonXA
    void updateOrCreateHealthData(List<PremiumRefundEncrypted> premiumRefunds, List<PremiumRefundEncrypted> premiumRefundsToBeTerminated,
            List<RetentionEncrypted> retentions, List<RetentionEncrypted> retentionsToBeTerminated,
            List<PolicyEncrypted> policies, List<PolicyEncrypted> policiesToBeTerminated);

    /**
     * Updates the data of insured persons based on the provided values.
     *
     * @param insuredPersonUpdateData a list of insured persons to be updated
     *
     * @return a list of updated insured references
     */
    @NonXA
    @Nonnull
    List<EntryCreationReceipt> updateInsuredPersonData(@Nonnull List<InsuredPersonEncrypted> insuredPersonUpdateData);

    /** Returns the key container for the key to the health data of the insured person with the given personal token and previous to the provided
     * date or null. If set, the insuranceId is used to differentiate between the insurance (important in case of group contract for co-insured
     * persons.
     */
    @NonXA
    @Nullable
    KeyContainer getKeyContainerForPolicyToUpdate(@Nonnull String personalToken, @Nonnull String insuranceId, @Nonnull DateTime validFrom);

    /** Returns a list of policies to be updated. For all policies provided as parameter the policy to update is found if existing.
     */
    @NonXA
    @Nonnull
    List<PolicyEncrypted> findPoliciesToUpdate(@Nonnull List<PolicyEncrypted> policies);

    /** Returns a list of retentions to be updated. For all retentions provided as parameter the retention to update is found if existing.
     */
    @NonXA
    @Nonnull
    List<RetentionEncrypted> findRetentionsToUpdate(@Nonnull List<RetentionEncrypted> retentions);

    /** Returns a list of premium refunds to be updated. For all premium refunds provided as parameter the premium refund to update is found if existing.
     */
    @NonXA
    @Nonnull
    List<PremiumRefundEncrypted> findPremiumRefundsToUpdate(@Nonnull List<PremiumRefundEncrypted> premiumRefunds);


    /**
     * Deletes an insured person identified by the given id. Including all data, invoices and receipts.
     *
     * @param ownerId the owner id of the insured person to discard.
     */
    @NonXA
    void discardInsuredPerson(@Nonnull String ownerId);

    /** Triggers asynchronous fetching of medication data for all participants with incomplete medication data for the past assessment period minus 1 year. The period provided is used instead to limit the quieries. */
    @NonXA
    void retrieveMedicationData(final int period, @Nullable String contextId);

    /** Triggers asynchronous fetching of medication data for a participant for the given period. The period provided is used instead to limit the quieries. */
    @NonXA
    void queryMedicationData(@Nonnull String personalToken, @Nonnull LocalDate from, @Nonnull LocalDate to, @Nullable String contextId);

    /**
     * ownerId may be null, but the result is declared non-null, so callers always receive a map
     * and need no null check.
     */
    @NonXA
    @Nonnull
    Map<String, InsuranceRelationshipStatus> getInsuranceRelationshipStatus(@Nullable String ownerId);

    /**
     * Returns the list of all known co-insured persons of the caller insurance.
     *
     * @return the list of co-insured person ids
     */
    @AccessRestriction(rest = false)
    @Nullable
    Collection<String> findCoInsuredPersonIds();

    /** Returns the policy holder id if the caller is the insurance and has the insured person under contract. */
    @AccessRestriction(rest = false)
    @Nullable
    String resolveInsurancePolicyHolderId(@Nonnull String insuredPersonId);

    /** Returns the insurance id under which the insured person is managed. */
    @AccessRestriction(rest = false)
    @Nullable
    String getInsuranceIdentifierByInsuredPersonId(@Nonnull String insuredPersonId);

    /**
     * Requests a letter with the activation code
     *
     * @param ownerId             is a personal key
     * @param contractNumber      is a contract number
     * @param insuranceId         is an insurance id
     * @param birthDate           a birthday
     * @param addressOfParticipant an address of participant
     */
    @NonXA
    boolean requestActivationCodeLetter(@Nonnull String ownerId, @Nonnull String contractNumber, @Nonnull String insuranceId, @Nonnull LocalDate birthDate, @Nonnull String addressOfParticipant);

    /**
     * Checks the status of the person identification.
     *
     * @param ownerId the p13n ID of the person
     * @param contractNumber the local ID of the person
     * @param insuranceId the p13n ID of the insurance
     * @param birthDate the birth date of the person
     * @param contextId On insurer side used for auditing the enrollment. Has to be unique. Insurer context id is used if empty.
     * @return the status
     */
    @NonXA
    @Nonnull
    IdentificationDataStatus checkIdentificationDataPresent(@Nonnull String ownerId, @Nonnull String contractNumber, @Nonnull String insuranceId, @Nonnull LocalDate birthDate, @Nullable String contextId);

    /**
     * Terminate the module for the owner.
     *
     * @param ownerId the owner id
     * @param moduleIds the module ids
     * @return the result of the termination
     */
    @Nonnull
    ServiceStatus terminateTechnicalSubContractModules(@Nonnull String ownerId, @Nonnull Collection<String> moduleIds);

    /**
     * Identifies by organisation with the given data.
     *
     * @param ownerId the p13n ID of the person
     * @param contractNumber the local ID of the person
     * @param insuranceId the p13n ID of the insurance
     * @param birthDate the birth date of the person
     * @param organisationId the organization ID
     * @param contextId On insurer side used for auditing the enrollment. Has to be unique. Insurer context id is used if empty.
     * @return the identification result
     */
    @NonXA
    @Nonnull
    IdentificationResult identifyByOrganisation(@Nonnull String ownerId, @Nonnull String contractNumber, @Nonnull String insuranceId, @Nonnull LocalDate birthDate, @Nonnull String organisationId, @Nullable String contextId);

    /**
     * Deregisters the insured person as user from the platform.
     *
     * @param insuredPersonId the insured person ID.
     * @return {@code true} if successful, otherwise {@code false}.
     */
    @NonXA
    Boolean deregisterInsuredPerson(String insuredPersonId);

    /**
     * Registers the user (caller) as an insured person for the insurance identified by the given id.
     *
     * @param insuranceId the insurance id.
     * @return {@code true} if successful, otherwise {@code false}.
     */
    @NonXA
    Boolean registerUserForInsurance(String contractNumber, LocalDate birthDate, String insuranceId);

    /**
     * Calculates the IdentHash of a person with the last known PadLine version available.
     *
     * @param person the person
     * @return the ident hash
     */
    String getPersonIdentHash(@Nonnull Person person, @Nullable Person secondPerson);

    String getPersonIdentHashByVersion(@Nonnull Person person, @Nullable Person secondPerson, @Nonnull PadLine padLineLevel);


    /**
     * Fetches all insurance ids of the contracted insurers.
     * @return the ids of the contracted insurers
     */
    @NonXA
    Set<String> getInsuranceIds();

    /**
     * Checks if an upgrade from one insurance to another is allowed.
     * @param oldInsurance the ID of the old insurance
     * @param newInsurance the ID of the new insurance
     * @return boolean - if upgrade allowance is enabled or disabled
     */
    @NonXA
    boolean checkUpgradeAllowed(@Nonnull String oldInsurance, @Nonnull String newInsurance);
}
