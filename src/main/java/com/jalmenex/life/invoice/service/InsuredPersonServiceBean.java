/*
 * Keeps insured persons and their encrypted health data in the store inherited from
 * AbstractServiceBean, and looks them up by personal token, contract number, owner or calling
 * insurer. Insurers push persons through updateInsuredPersonData and health entries through
 * updateOrCreateHealthData. Owners are attached later by enrolment, registration or
 * identification, which match on contract number and, for the last two, also on birth date. A read
 * by token first resolves the reader and then allows only the reader itself or persons whose
 * policy holder it is. Health entries have a validity window whose start is inclusive and whose
 * end is exclusive.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.contract.api.InsurerGateway;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.contract.exceptions.InsurerSystemException;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.dto.EntryCreationReceipt;
import com.jalmenex.life.invoice.dto.HealthDataEncrypted;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Stateless
public class InsuredPersonServiceBean extends AbstractServiceBean implements InsuredPersonService {

    /**
     * Carries the requests the insurer must act on; where a method also changes local state, such
     * as enrolment or resignation, that change is made before the gateway is called.
     */
    @EJB
    private InsurerGateway insurerGateway;

    /**
     * Only the owner id is used: the account exists when any stored person has that owner, and the
     * insurance id comes from the first such person in the store's iteration order. With no match
     * the response is returned as constructed.
     */
    @Override
    public LifeAccountAlreadyExistsCheckResponse checkLifeAccountExists(String ownerId, String enrollingInsuranceId) {
        LifeAccountAlreadyExistsCheckResponse response = new LifeAccountAlreadyExistsCheckResponse();
        ofOwner(ownerId).findFirst().ifPresent(person -> {
            response.setAccountExists(true);
            response.setInsuranceId(person.getInsuranceId());
        });
        return response;
    }

    /**
     * True when some stored person has the given person id either as its own id or as its owner
     * id, and also has the given insurance id.
     */
    @Override
    public Boolean checkEnrollmentForInvoiceManagement(String enrollingOwnerId, String enrollingPersonId,
            String enrollingInsuranceId, LocalDate enrollingBirthDate, String contextId) {
        return insuredPersons().anyMatch(person -> (enrollingPersonId.equals(person.getId()) || enrollingPersonId.equals(person.getOwnerId()))
                && enrollingInsuranceId.equals(person.getInsuranceId()));
    }

    /**
     * Enrolment goes to enroll, with the owner taken from orCaller applied to the patient's
     * P13nId.
     */
    @Override
    public void enrollParticipantForInvoiceManagement(String personalToken, EnrollPatient enrollPatient,
            String enrollingInsuranceId, boolean reEnroll, String contextId) {
        enroll(personalToken, orCaller(enrollPatient.getP13nId()), enrollPatient.getContractNumber(), enrollingInsuranceId, contextId);
    }

    @Override
    public void enrollInsurantForInvoiceManagement(String personalToken, EnrollPatient enrollInsurant,
            String enrollingInsuranceId, boolean reEnroll, String contextId) {
        enroll(personalToken, orCaller(enrollInsurant.getP13nId()), enrollInsurant.getContractNumber(), enrollingInsuranceId, contextId);
    }

    /**
     * Unlike the two variants above, the owner is always caller().
     */
    @Override
    public void enrollInsuredPersonForInvoiceManagement(String personalToken, String contractNumber, String insuranceId, String contextId) {
        enroll(personalToken, caller(), contractNumber, insuranceId, contextId);
    }

    /**
     * The token is matched across all insurers. An unknown token throws InsurerSystemException
     * before anything is changed or sent.
     */
    @Override
    public void resignInsuredPersonForInvoiceManagement(String personalToken, String contextId) {
        InsuredPersonEncrypted person = byToken(personalToken, null);
        person.setEnrolled(false);
        insurerGateway.resign(person.getInsuranceId(), person.getId(), contextId);
    }

    /**
     * Each of the three kinds is looked up on its own, and a missing current entry becomes null. A
     * reader that may not see the person still causes an exception.
     */
    @Override
    public InsuredHealthDataEncrypted getCurrentInsuredHealthData(String personalToken, String insuredPersonToLookup, String contextId) {
        InsuredHealthDataEncrypted healthData = new InsuredHealthDataEncrypted();
        healthData.setPolicy(current(PolicyEncrypted.class, personalToken, insuredPersonToLookup).orElse(null));
        healthData.setRetention(current(RetentionEncrypted.class, personalToken, insuredPersonToLookup).orElse(null));
        healthData.setPremiumRefund(current(PremiumRefundEncrypted.class, personalToken, insuredPersonToLookup).orElse(null));
        return healthData;
    }

    /**
     * Throws InsurerSystemException "No current entry" when no premium refund is valid at this
     * moment.
     */
    @Override
    public PremiumRefundEncrypted getCurrentPremiumRefund(String personalToken, String insuredPersonToLookup, String contextId) {
        return current(PremiumRefundEncrypted.class, personalToken, insuredPersonToLookup).orElseThrow(InsuredPersonServiceBean::noCurrentEntry);
    }

    @Override
    public RetentionEncrypted getCurrentRetention(String personalToken, String insuredPersonToLookup, String contextId) {
        return current(RetentionEncrypted.class, personalToken, insuredPersonToLookup).orElseThrow(InsuredPersonServiceBean::noCurrentEntry);
    }

    @Override
    public PolicyEncrypted getCurrentPolicy(String personalToken, String insuredPersonToLookup, String contextId) {
        return current(PolicyEncrypted.class, personalToken, insuredPersonToLookup).orElseThrow(InsuredPersonServiceBean::noCurrentEntry);
    }

    @Override
    public Collection<PremiumRefundEncrypted> getPremiumRefunds(String personalToken, String insuredPersonToLookup, DateTime from,
            DateTime to, Collection<String> ids) {
        return inRange(PremiumRefundEncrypted.class, personalToken, insuredPersonToLookup, from, to, ids);
    }

    @Override
    public Collection<RetentionEncrypted> getRetentions(String personalToken, String insuredPersonToLookup, DateTime from,
            DateTime to, Collection<String> ids) {
        return inRange(RetentionEncrypted.class, personalToken, insuredPersonToLookup, from, to, ids);
    }

    @Override
    public Collection<PolicyEncrypted> getPolicies(String personalToken, String insuredPersonToLookup, DateTime from, DateTime to, Collection<String> ids) {
        return inRange(PolicyEncrypted.class, personalToken, insuredPersonToLookup, from, to, ids);
    }

    /**
     * Contract numbers are split on commas and trimmed, so "P-1, P-2" gives P-1 and P-2. Each one
     * is looked up within the reader's insurance. An unknown contract or a person the reader may
     * not read aborts the whole call.
     */
    @Override
    public Collection<InsuredPersonEncrypted> getInsuredPersonData(String personalToken, String contractIds) {
        InsuredPersonEncrypted reader = byToken(personalToken, null);
        return Arrays.stream(contractIds.split(",")).map(String::trim)
                .map(contractNumber -> readable(reader, withContract(reader.getInsuranceId(), contractNumber)
                        .orElseThrow(() -> new InsurerSystemException("Unknown contract " + contractNumber)))).collect(Collectors.toList());
    }

    /**
     * True only for a known token whose person already has an owner.
     */
    @Override
    public boolean isRegistered(String personalToken, String insuranceId) {
        return withToken(personalToken, insuranceId).filter(person -> person.getOwnerId() != null).isPresent();
    }

    @Override
    public void triggerInsuredPersonDataUpdate(String personalToken, String contextId, boolean forceUpdate) {
        InsuredPersonEncrypted person = byToken(personalToken, null);
        insurerGateway.requestInsuredPersonData(person.getInsuranceId(), person.getId(), contextId, forceUpdate);
    }

    @Override
    public void updateOrCreateHealthData(List<PremiumRefundEncrypted> premiumRefunds, List<PremiumRefundEncrypted> premiumRefundsToBeTerminated,
            List<RetentionEncrypted> retentions, List<RetentionEncrypted> retentionsToBeTerminated,
            List<PolicyEncrypted> policies, List<PolicyEncrypted> policiesToBeTerminated) {
        // All three lists of new entries are stored before any termination, so an entry that
        // appears in both kinds of list ends up stored and then closed. A null list counts as
        // empty.
        for (List<? extends HealthDataEncrypted> entries : Arrays.asList(premiumRefunds, retentions, policies)) {
            for (HealthDataEncrypted entry : orEmpty(entries)) {
                // Entries without an id get a new one. put replaces any stored entry with the same
                // id.
                entry.setId(entry.getId() == null ? newId() : entry.getId());
                store.getHealthData().put(entry.getId(), entry);
            }
        }
        for (List<? extends HealthDataEncrypted> entries : Arrays.asList(premiumRefundsToBeTerminated, retentionsToBeTerminated, policiesToBeTerminated)) {
            // The stored entry found by id is closed at the present instant, not the object passed
            // in. Since the end of validity is exclusive, the entry stops counting as current at
            // once.
            orEmpty(entries).forEach(entry -> found(store.getHealthData(), entry.getId()).setValidTo(DateTime.now()));
        }
    }

    @Override
    public List<EntryCreationReceipt> updateInsuredPersonData(List<InsuredPersonEncrypted> insuredPersonUpdateData) {
        List<EntryCreationReceipt> receipts = new ArrayList<>();
        for (InsuredPersonEncrypted person : insuredPersonUpdateData) {
            // The insurance id goes through orCaller before matching, so the lookup and the stored
            // person both use the resolved value.
            person.setInsuranceId(orCaller(person.getInsuranceId()));
            Optional<InsuredPersonEncrypted> stored = withContract(person.getInsuranceId(), person.getContractNumber());
            // A known insurance and contract pair keeps its stored id, owner and enrolment flag.
            // Every other field comes from the incoming object, which replaces the stored one
            // under that id.
            stored.ifPresent(previous -> {
                person.setId(previous.getId());
                person.setOwnerId(previous.getOwnerId());
                person.setEnrolled(previous.isEnrolled());
            });
            // An unmatched person keeps an id it already carries, or else gets a new one.
            person.setId(person.getId() == null ? newId() : person.getId());
            store.getInsuredPersons().put(person.getId(), person);
            EntryCreationReceipt receipt = new EntryCreationReceipt();
            receipt.setId(person.getId());
            // created is true only when no stored person matched.
            receipt.setCreated(!stored.isPresent());
            receipts.add(receipt);
        }
        return receipts;
    }

    /**
     * Returns the key container of the first policy of the token's person that is valid at
     * validFrom, or null when there is none.
     */
    @Override
    public KeyContainer getKeyContainerForPolicyToUpdate(String personalToken, String insuranceId, DateTime validFrom) {
        return healthData(PolicyEncrypted.class, byToken(personalToken, insuranceId).getId())
                .filter(policy -> validAt(policy, validFrom)).findFirst().map(HealthDataEncrypted::getKeyContainer).orElse(null);
    }

    /**
     * Each incoming policy yields at most one stored policy, see toUpdate.
     */
    @Override
    public List<PolicyEncrypted> findPoliciesToUpdate(List<PolicyEncrypted> policies) {
        return toUpdate(PolicyEncrypted.class, policies);
    }

    @Override
    public List<RetentionEncrypted> findRetentionsToUpdate(List<RetentionEncrypted> retentions) {
        return toUpdate(RetentionEncrypted.class, retentions);
    }

    @Override
    public List<PremiumRefundEncrypted> findPremiumRefundsToUpdate(List<PremiumRefundEncrypted> premiumRefunds) {
        return toUpdate(PremiumRefundEncrypted.class, premiumRefunds);
    }

    @Override
    public void discardInsuredPerson(String ownerId) {
        // The ids are collected into a set before anything is removed, because once the persons
        // are gone ofOwner finds nothing and their health data could no longer be matched.
        Set<String> insuredPersonIds = ofOwner(ownerId).map(InsuredPersonEncrypted::getId).collect(Collectors.toSet());
        store.getInsuredPersons().keySet().removeAll(insuredPersonIds);
        store.getHealthData().values().removeIf(entry -> insuredPersonIds.contains(entry.getInsuredPersonId()));
        // Invoices and receipts are removed by owner id, not by insured person.
        store.getInvoices().values().removeIf(invoice -> ownerId.equals(invoice.getOwnerId()));
        store.getInvoiceReceipts().values().removeIf(receipt -> ownerId.equals(receipt.getOwnerId()));
    }

    @Override
    public void retrieveMedicationData(int period, String contextId) {
        // Only enrolled persons are asked for. The window runs from period years before today up
        // to today, so a period of 2 covers the last two years.
        insuredPersons().filter(InsuredPersonEncrypted::isEnrolled).forEach(person -> insurerGateway.requestMedicationData(person.getInsuranceId(),
                person.getId(), LocalDate.now().minusYears(period), LocalDate.now(), contextId));
    }

    @Override
    public void queryMedicationData(String personalToken, LocalDate from, LocalDate to, String contextId) {
        InsuredPersonEncrypted person = byToken(personalToken, null);
        insurerGateway.requestMedicationData(person.getInsuranceId(), person.getId(), from, to, contextId);
    }

    @Override
    public Map<String, InsuranceRelationshipStatus> getInsuranceRelationshipStatus(String ownerId) {
        // The map is keyed by insurance id. When an owner has several persons at the same insurer,
        // the first one met wins; without that merge function toMap would throw on the duplicate
        // key.
        return ofOwner(orCaller(ownerId)).collect(Collectors.toMap(InsuredPersonEncrypted::getInsuranceId,
                person -> person.isEnrolled() ? InsuranceRelationshipStatus.ENROLLED : InsuranceRelationshipStatus.REGISTERED, (first, second) -> first));
    }

    @Override
    public Collection<String> findCoInsuredPersonIds() {
        // Only persons of the calling insurer that have a policy holder set, meaning co-insured
        // persons, are returned.
        return insuredPersons().filter(person -> caller().equals(person.getInsuranceId()) && person.getPolicyHolderId() != null)
                .map(InsuredPersonEncrypted::getId).collect(Collectors.toList());
    }

    /**
     * Returns null for an unknown id or a person of another insurer. A policy holder resolves to
     * its own id and a co-insured person to its holder's id.
     */
    @Override
    public String resolveInsurancePolicyHolderId(String insuredPersonId) {
        InsuredPersonEncrypted person = store.getInsuredPersons().get(insuredPersonId);
        if (person == null || !caller().equals(person.getInsuranceId())) {
            return null;
        }
        return person.getPolicyHolderId() == null ? person.getId() : person.getPolicyHolderId();
    }

    /**
     * Unlike resolveInsurancePolicyHolderId, no check against the caller is made here.
     */
    @Override
    public String getInsuranceIdentifierByInsuredPersonId(String insuredPersonId) {
        InsuredPersonEncrypted person = store.getInsuredPersons().get(insuredPersonId);
        return person == null ? null : person.getInsuranceId();
    }

    @Override
    public boolean requestActivationCodeLetter(String ownerId, String contractNumber, String insuranceId, LocalDate birthDate, String addressOfParticipant) {
        // Without a match on insurance, contract and exact birth date, false is returned and no
        // letter is requested.
        if (!identified(insuranceId, contractNumber, birthDate).isPresent()) {
            return false;
        }
        insurerGateway.sendActivationCodeLetter(insuranceId, contractNumber, ownerId, addressOfParticipant);
        return true;
    }

    @Override
    public IdentificationDataStatus checkIdentificationDataPresent(String ownerId, String contractNumber, String insuranceId,
            LocalDate birthDate, String contextId) {
        // NOT_FOUND when contract and birth date don't match. IDENTIFIED when the match already
        // belongs to this owner. PRESENT otherwise, including when the match has no owner yet.
        return identified(insuranceId, contractNumber, birthDate)
                .map(person -> ownerId.equals(person.getOwnerId()) ? IdentificationDataStatus.IDENTIFIED : IdentificationDataStatus.PRESENT)
                .orElse(IdentificationDataStatus.NOT_FOUND);
    }

    @Override
    public ServiceStatus terminateTechnicalSubContractModules(String ownerId, Collection<String> moduleIds) {
        List<InsuredPersonEncrypted> persons = ofOwner(ownerId).collect(Collectors.toList());
        // Modules are ended for each of the owner's persons. An owner with no persons gets
        // NOT_FOUND and no gateway call.
        persons.forEach(person -> insurerGateway.terminateModules(person.getInsuranceId(), person.getId(), moduleIds));
        return persons.isEmpty() ? ServiceStatus.NOT_FOUND : ServiceStatus.TERMINATED;
    }

    @Override
    public IdentificationResult identifyByOrganisation(String ownerId, String contractNumber, String insuranceId,
            LocalDate birthDate, String organisationId, String contextId) {
        IdentificationResult result = new IdentificationResult();
        result.setOrganisationId(organisationId);
        // A match takes this owner. Without a match, identified stays false and the person id
        // stays null, while the organisation id is echoed back either way.
        identified(insuranceId, contractNumber, birthDate).ifPresent(person -> {
            person.setOwnerId(ownerId);
            result.setIdentified(true);
            result.setInsuredPersonId(person.getId());
        });
        return result;
    }

    /**
     * Clears both owner and enrolment. False only for an unknown id.
     */
    @Override
    public Boolean deregisterInsuredPerson(String insuredPersonId) {
        InsuredPersonEncrypted person = store.getInsuredPersons().get(insuredPersonId);
        if (person == null) {
            return false;
        }
        person.setOwnerId(null);
        person.setEnrolled(false);
        return true;
    }

    @Override
    public Boolean registerUserForInsurance(String contractNumber, LocalDate birthDate, String insuranceId) {
        Optional<InsuredPersonEncrypted> person = identified(insuranceId, contractNumber, birthDate);
        // The matched person is given caller() as its owner, which replaces any earlier owner.
        person.ifPresent(found -> found.setOwnerId(caller()));
        return person.isPresent();
    }

    @Override
    public String getPersonIdentHash(Person person, Person secondPerson) {
        // latest() is the last declared pad line, V2.
        return PadLine.latest().identHash(person, secondPerson);
    }

    @Override
    public String getPersonIdentHashByVersion(Person person, Person secondPerson, PadLine padLineLevel) {
        return padLineLevel.identHash(person, secondPerson);
    }

    @Override
    public Set<String> getInsuranceIds() {
        // The setting is split on commas without trimming, and duplicates collapse in the set.
        return new HashSet<>(Arrays.asList(store.setting("insurances").split(",")));
    }

    @Override
    public boolean checkUpgradeAllowed(String oldInsurance, String newInsurance) {
        // A missing upgrade setting means no upgrade. Otherwise newInsurance must equal one
        // comma-separated entry exactly, so "insurance-b,insurance-c" allows insurance-b.
        String upgrades = store.setting("insurance." + oldInsurance + ".upgrade");
        return upgrades != null && Arrays.asList(upgrades.split(",")).contains(newInsurance);
    }

    /**
     * With a token, the person is matched by token and, if given, insurance id. Without a token,
     * the person is found by contract, and an unknown contract throws IllegalArgumentException.
     * The gateway gets the stored person's insurance id, because the insuranceId argument may be
     * null.
     */
    private void enroll(String personalToken, String ownerId, String contractNumber, String insuranceId, String contextId) {
        InsuredPersonEncrypted person = personalToken != null ? byToken(personalToken, insuranceId)
                : withContract(insuranceId, contractNumber).orElseThrow(() -> new IllegalArgumentException("Unknown contract " + contractNumber));
        person.setOwnerId(ownerId);
        person.setEnrolled(true);
        insurerGateway.enroll(person.getInsuranceId(), person.getId(), contextId);
    }

    /**
     * Streams the values of the store's person map, so every lookup below sees the current
     * contents.
     */
    private Stream<InsuredPersonEncrypted> insuredPersons() {
        return store.getInsuredPersons().values().stream();
    }

    private Stream<InsuredPersonEncrypted> ofOwner(String ownerId) {
        // ownerId.equals means persons without an owner never match.
        return insuredPersons().filter(person -> ownerId.equals(person.getOwnerId()));
    }

    private Optional<InsuredPersonEncrypted> withContract(String insuranceId, String contractNumber) {
        // A null insurance id matches any insurer. With several matches, the first in iteration
        // order is returned.
        return insuredPersons().filter(person -> (insuranceId == null || insuranceId.equals(person.getInsuranceId()))
                && contractNumber.equals(person.getContractNumber())).findFirst();
    }

    private Optional<InsuredPersonEncrypted> identified(String insuranceId, String contractNumber, LocalDate birthDate) {
        // A person with no Person data can never be identified, and the birth date must be exactly
        // equal.
        return withContract(insuranceId, contractNumber).filter(person -> person.getPerson() != null && birthDate.equals(person.getPerson().getBirthDate()));
    }

    private Optional<InsuredPersonEncrypted> withToken(String personalToken, String insuranceId) {
        return insuredPersons().filter(person -> personalToken.equals(person.getPersonalToken())
                && (insuranceId == null || insuranceId.equals(person.getInsuranceId()))).findFirst();
    }

    private InsuredPersonEncrypted byToken(String personalToken, String insuranceId) {
        return withToken(personalToken, insuranceId).orElseThrow(() -> new InsurerSystemException("Unknown personal token"));
    }

    /**
     * The reader may read itself and any person whose policy holder id is the reader's id;
     * anything else throws InsurerSystemException.
     */
    private static InsuredPersonEncrypted readable(InsuredPersonEncrypted reader, InsuredPersonEncrypted person) {
        if (!reader.getId().equals(person.getId()) && !reader.getId().equals(person.getPolicyHolderId())) {
            throw new InsurerSystemException("Not readable: " + person.getId());
        }
        return person;
    }

    private <T extends HealthDataEncrypted> Stream<T> healthData(Class<T> type, String insuredPersonId) {
        // All kinds of health entry share one map, so entries are first narrowed to the requested
        // runtime type.
        return store.getHealthData().values().stream().filter(type::isInstance).map(type::cast)
                .filter(entry -> insuredPersonId.equals(entry.getInsuredPersonId()));
    }

    private <T extends HealthDataEncrypted> Stream<T> readableHealthData(Class<T> type, String personalToken, String insuredPersonId) {
        // The reader is resolved from the token first, then the target is checked against it, and
        // only then are the target's entries read.
        return healthData(type, readable(byToken(personalToken, null), found(store.getInsuredPersons(), insuredPersonId)).getId());
    }

    /**
     * If several entries are valid now, the map's iteration order decides which one is returned.
     */
    private <T extends HealthDataEncrypted> Optional<T> current(Class<T> type, String personalToken, String insuredPersonId) {
        return readableHealthData(type, personalToken, insuredPersonId).filter(entry -> validAt(entry, DateTime.now())).findFirst();
    }

    private <T extends HealthDataEncrypted> List<T> inRange(Class<T> type, String personalToken, String insuredPersonId, DateTime from,
            DateTime to, Collection<String> ids) {
        // Keeps entries whose window overlaps the range. A null bound or null validTo is open. An
        // entry from day 10 to day 20 is kept for to = day 10 but dropped for from = day 20,
        // because validTo must lie after from. A null ids collection keeps all entries.
        return readableHealthData(type, personalToken, insuredPersonId).filter(entry -> to == null || !entry.getValidFrom().isAfter(to))
                .filter(entry -> from == null || entry.getValidTo() == null || entry.getValidTo().isAfter(from))
                .filter(entry -> ids == null || ids.contains(entry.getId())).collect(Collectors.toList());
    }

    private <T extends HealthDataEncrypted> List<T> toUpdate(Class<T> type, List<T> entries) {
        // For each incoming entry, at most one stored entry of the same type and person that is
        // valid at the incoming validFrom is returned. Incoming entries without a match add
        // nothing, so the result may be shorter than the input.
        return entries.stream().flatMap(entry -> healthData(type, entry.getInsuredPersonId()).filter(stored -> validAt(stored, entry.getValidFrom())).limit(1))
                .collect(Collectors.toList());
    }

    private static InsurerSystemException noCurrentEntry() {
        return new InsurerSystemException("No current entry");
    }

    /**
     * validFrom counts as valid and validTo does not: an entry from day 1 to day 5 is valid on day
     * 1 but not on day 5. A null validTo never ends.
     */
    private static boolean validAt(HealthDataEncrypted entry, DateTime time) {
        return !entry.getValidFrom().isAfter(time) && (entry.getValidTo() == null || entry.getValidTo().isAfter(time));
    }

    private static <T> List<T> orEmpty(List<T> entries) {
        return entries == null ? Collections.emptyList() : entries;
    }
}
