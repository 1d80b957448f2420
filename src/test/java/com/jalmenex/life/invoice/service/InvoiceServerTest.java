/*
 * Runs the invoice server end to end in an embedded EJB container and looks up each remote bean
 * under a named principal, so that behaviour depending on the caller becomes visible. Insured
 * persons are pushed through updateInsuredPersonData under a contract number that also yields
 * their token, "token-" plus that number, and their first name. All tests share one container and
 * therefore one store, so data written by one test stays visible to later ones.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.contract.stub.InsurerGatewayStub;
import com.jalmenex.life.invoice.api.*;
import com.jalmenex.life.invoice.dto.*;
import com.jalmenex.life.participant.dto.PadLine;
import com.jalmenex.life.shared.cdm.Person;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import javax.ejb.EJBAccessException;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class InvoiceServerTest {

    /**
     * Created once when the class loads and shared by every test.
     */
    private static final EJBContainer CONTAINER = EJBContainer.createEJBContainer();
    /**
     * person() gives every pushed person this birth date, and identification checks compare
     * against it.
     */
    private static final LocalDate BIRTH_DATE = new LocalDate(1980, 5, 17);

    @Test
    public void enablesFindsAndRemovesPaymentReminderConfigurations() throws Exception {
        PaymentReminderConfiguration configuration = new PaymentReminderConfiguration();
        configuration.setInsuranceId("insurance-b");
        PaymentReminderConfigurationService anna = as("anna", PaymentReminderConfigurationService.class);
        // Three configurations are passed, two of them the same object. The expected counts of two
        // under the null filter and one for insurance-b show that the repeated object counts only
        // once.
        anna.enablePaymentReminderConfiguration(asList(configuration, configuration, new PaymentReminderConfiguration()));
        assertEquals(2, anna.findPaymentReminderConfiguration(null).size());
        assertEquals(1, anna.findPaymentReminderConfiguration("insurance-b").size());
        anna.removePaymentReminderConfiguration();
        assertTrue(anna.findPaymentReminderConfiguration(null).isEmpty());
    }

    @Test(expected = EJBAccessException.class)
    public void refusesACallerWithoutTheInvoiceRole() throws Exception {
        // A principal the container rejects for this method must surface as EJBAccessException.
        as("guest", PaymentReminderConfigurationService.class).findPaymentReminderConfiguration(null);
    }

    @Test
    public void insuranceHandsInInsuredPersonsAndReadsThemBack() throws Exception {
        // The holder is pushed first so that its id can become the co-insured person's policy
        // holder id.
        String holderId = push("insurance-a", "P-1", null);
        String coInsuredId = push("insurance-a", "P-2", holderId);
        InsuredPersonService insurance = as("insurance-a", InsuredPersonService.class);
        // The space after the comma is removed by trimming. P-2 is readable through token-P-1
        // because P-1 is its policy holder.
        assertEquals(2, insurance.getInsuredPersonData("token-P-1", "P-1, P-2").size());
        assertEquals(holderId, insurance.resolveInsurancePolicyHolderId(coInsuredId));
    }

    @Test
    public void storesHealthDataAndReadsWhatIsValid() throws Exception {
        String id = push("insurance-a", "H-1", null);
        PolicyEncrypted policy = new PolicyEncrypted();
        policy.setInsuredPersonId(id);
        // Starting five days back makes the policy valid now and at the instant passed in the next
        // assertion.
        policy.setValidFrom(DateTime.now().minusDays(5));
        policy.setKeyContainer(new KeyContainer());
        InsuredPersonService insurance = as("insurance-a", InsuredPersonService.class);
        // Only the fifth argument, the new policies, is given; null lists are treated as empty.
        insurance.updateOrCreateHealthData(null, null, null, null, asList(policy), null);
        assertEquals(policy.getKeyContainer(), insurance.getKeyContainerForPolicyToUpdate("token-H-1", "insurance-a", DateTime.now()));
        // Terminating the current policy sets its end to now: the range query without bounds still
        // lists it, but it is no longer current.
        insurance.updateOrCreateHealthData(null, null, null, null, null, asList(insurance.getCurrentPolicy("token-H-1", id, null)));
        assertEquals(1, insurance.getPolicies("token-H-1", id, null, null, null).size());
        assertNull(insurance.getCurrentInsuredHealthData("token-H-1", id, null).getPolicy());
    }

    @Test
    public void enrollsResignsAndSendsRequestsToTheInsurer() throws Exception {
        String id = push("insurance-a", "E-1", null);
        EnrollPatient enrollPatient = new EnrollPatient();
        enrollPatient.setContractNumber("E-1");
        InsuredPersonService ben = as("ben", InsuredPersonService.class);
        // With no token and no insurance id, the person is found by contract E-1 across all
        // insurers. The patient has no P13nId, and the next assertion reads the caller's own
        // status, so the enrolment is expected under the calling user.
        ben.enrollParticipantForInvoiceManagement(null, enrollPatient, null, false, "context-e1");
        assertEquals(InsuranceRelationshipStatus.ENROLLED, ben.getInsuranceRelationshipStatus(null).get("insurance-a"));
        ben.resignInsuredPersonForInvoiceManagement("token-E-1", null);
        ben.queryMedicationData("token-E-1", BIRTH_DATE, BIRTH_DATE, null);
        // An owner without persons yields NOT_FOUND and sends nothing to the gateway.
        assertEquals(ServiceStatus.NOT_FOUND, ben.terminateTechnicalSubContractModules("nobody", asList("module-1")));
        // The gateway records each call as a string in a shared list, so containsAll is used
        // rather than an exact match. The dates print in LocalDate's ISO form.
        assertTrue(InsurerGatewayStub.REQUESTS.containsAll(asList("enroll [insurance-a, " + id + ", context-e1]", "resign [insurance-a, " + id + ", null]",
                "requestMedicationData [insurance-a, " + id + ", 1980-05-17, 1980-05-17, null]")));
    }

    @Test
    public void identifiesAnOwnerByContractAndBirthDate() throws Exception {
        push("insurance-a", "I-1", null);
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        // A birth date one day off finds no match.
        assertEquals(IdentificationDataStatus.NOT_FOUND, anna.checkIdentificationDataPresent("anna", "I-1", "insurance-a", BIRTH_DATE.plusDays(1), null));
        // Registration sets the caller as owner, which is why the next check, passing the same
        // name as owner id, gives IDENTIFIED.
        assertTrue(anna.registerUserForInsurance("I-1", BIRTH_DATE, "insurance-a"));
        assertEquals(IdentificationDataStatus.IDENTIFIED, anna.checkIdentificationDataPresent("anna", "I-1", "insurance-a", BIRTH_DATE, null));
        assertTrue(anna.requestActivationCodeLetter("anna", "I-1", "insurance-a", BIRTH_DATE, "Main Street 1"));
    }

    @Test
    public void readsTheSettingsAndHashesAPersonPerPadLine() throws Exception {
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        // Relies on the setting for upgrades from insurance-a listing insurance-b.
        assertTrue(anna.checkUpgradeAllowed("insurance-a", "insurance-b"));
        // Names are trimmed and upper-cased before hashing, so " eva" and "Eva" give the same line
        // and the same hash.
        assertEquals(anna.getPersonIdentHash(person("Eva"), null), anna.getPersonIdentHash(person(" eva"), null));
        // The default pad line is V2, and V1's different pad text changes the hash.
        assertNotEquals(anna.getPersonIdentHash(person("Eva"), null), anna.getPersonIdentHashByVersion(person("Eva"), null, PadLine.V1));
    }

    @Test
    public void discardsTheOwnersPersonsInvoicesAndReceipts() throws Exception {
        String id = push("insurance-a", "D-1", null);
        InsuredPersonService insuredPersons = as("practice-1", InsuredPersonService.class);
        InvoiceService invoices = as("practice-1", InvoiceService.class);
        String invoiceId = invoices.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId();
        // Registering makes the calling principal the owner of D-1, so discarding that owner
        // removes the person and the invoice it created.
        insuredPersons.registerUserForInsurance("D-1", BIRTH_DATE, "insurance-a");
        insuredPersons.discardInsuredPerson("practice-1");
        assertNull(insuredPersons.getInsuranceIdentifierByInsuredPersonId(id));
        assertTrue(invoices.findInvoiceByIds(asList(invoiceId)).isEmpty());
    }

    @Test
    public void grantsChecksAndRemovesRights() throws Exception {
        RightService rights = as("ben", RightService.class);
        AccessControlService accessControl = as("ben", AccessControlService.class);
        // The right for practice-1 takes effect at once; the one for insurance-b only from
        // tomorrow.
        rights.addRights(asList(right("practice-1", null), right("insurance-b", DateTime.now().plusDays(1))));
        assertEquals(Collections.singletonMap("ben", false), rights.checkRightsForRecipient("insurance-b", asList("ben")));
        accessControl.issueAccessRights(asList(accessRight("ben", "practice-1")));
        // Removing invoice rights removes the plain right but leaves the ACCESS right issued just
        // before.
        rights.removeInvoiceRightsByRecipient("practice-1");
        assertFalse(rights.hasRight("ben", "practice-1"));
        assertTrue(accessControl.hasAccessControlRight(AccessControlType.ACCESS, "ben", "practice-1"));
    }

    @Test
    public void keepsTheAnswerOfAnInsertRight() throws Exception {
        InsertRight insertRight = new InsertRight();
        insertRight.setRecipientId("insurance-b");
        // The right is stored answered, then sent again with the answer cleared;
        // updateInsertRights copies the stored answer back, so no unanswered right is left for the
        // recipient.
        insertRight.setAnsweredOn(DateTime.now());
        InsertRightService ben = as("ben", InsertRightService.class);
        ben.addInsertRights(asList(insertRight));
        insertRight.setAnsweredOn(null);
        ben.updateInsertRights(asList(insertRight));
        assertTrue(ben.hasInsertRight("ben", "insurance-b"));
        assertTrue(ben.getInsertRightsByRecipient("insurance-b").isEmpty());
    }

    @Test
    public void keepsTheConsentOfAnAccessControlRight() throws Exception {
        AccessControlRight right = new AccessControlRight();
        right.setType(AccessControlType.ACCESS);
        right.setRecipientId("practice-2");
        right.setConsentPdf(new byte[] {1});
        AccessControlService anna = as("anna", AccessControlService.class);
        anna.addAccessControlRights(asList(right));
        // The last path segment of the consent link serves as the document key.
        String link = anna.getConsentPdfLinksForInstitutions(asList("practice-2")).get(0);
        assertArrayEquals(new byte[] {1}, anna.getConsentPdf(link.substring(link.lastIndexOf('/') + 1)));
        anna.revokeAccessControlRights(asList(right));
        // After revocation, exactly one consent document is reported as unused and removed.
        assertEquals(1, anna.removeUnusedConsentDocuments().size());
    }

    @Test
    public void givesARecipientTheIdentHashesOfItsOwnersAndWritesTheMigrationFile() throws Exception {
        // Taken before any data is created, so the delta read later includes the new right.
        DateTime since = DateTime.now();
        push("insurance-b", "owner-h1", null);
        // The contract number and the owner id are both "owner-h1", which is also the pushed
        // person's first name, so the hash computed from person("owner-h1") matches the stored
        // person.
        as("insurance-b", InsuredPersonService.class).identifyByOrganisation("owner-h1", "owner-h1", "insurance-b", BIRTH_DATE, "practice-1", null);
        as("insurance-b", AccessControlService.class).issueAccessRights(asList(accessRight("owner-h1", "insurance-b")));
        String hash = as("insurance-b", InsuredPersonService.class).getPersonIdentHash(person("owner-h1"), null);
        assertEquals(hash, as("insurance-b", AccessControlService.class).getIdentHashesDelta(since, 1).getPairs().get(0).getIdentHash());
        String jobId = as("insurance-b", IdentHashMigrationService.class).startIdentHashMigration(null, asList("owner-h1"), null);
        // The migration writes one "hash;owner" line per owner into a file named after the job id
        // in the temporary directory.
        assertEquals(asList(hash + ";owner-h1"), Files.readAllLines(Paths.get(System.getProperty("java.io.tmpdir"), jobId + ".csv")));
    }

    /**
     * The upload for one owner has to succeed, because that owner gave practice-1 an INSERT right.
     * Only the following create for another owner, with no such right, may throw.
     */
    @Test(expected = EJBAccessException.class)
    public void createsAnInvoiceForAnotherOwnerOnlyWithAnInsertRight() throws Exception {
        AccessControlRight right = new AccessControlRight();
        right.setType(AccessControlType.INSERT);
        right.setRecipientId("practice-1");
        as("anna", AccessControlService.class).addAccessControlRights(asList(right));
        InvoiceEncrypted invoice = new InvoiceEncrypted();
        invoice.setOwnerId("anna");
        InvoiceService practice = as("practice-1", InvoiceService.class);
        assertEquals(1, practice.uploadInvoice(invoice, asList(new InvoiceAttachment())).getAttachmentIds().size());
        invoice.setOwnerId("ben");
        practice.createInvoice(invoice, null, null);
    }

    @Test
    public void updatesAndListsInvoices() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        InvoiceEncrypted invoice = anna.getInvoiceById(anna.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId());
        invoice.setAssignee("assignee-1");
        anna.updateInvoiceAttributes(invoice);
        // A freshly created invoice is expected to stay CREATED after this call, as the next
        // assertion checks.
        anna.updateInvoiceStatus(invoice.getId(), InvoiceStatus.PAID, InvoiceStatus.REJECTED);
        assertEquals(InvoiceStatus.CREATED, anna.getInvoicesByOwner(null, "assignee-1", null, null).get(0).getStatus());
        // Archived invoices drop out of the owner's list.
        anna.setInvoiceArchived(asList(invoice.getId()), true);
        assertTrue(anna.getInvoicesByOwner(null, "assignee-1", null, null).isEmpty());
    }

    @Test
    public void submitsInvoicesAndRevokesTheGivenRights() throws Exception {
        Right right = right("insurance-a", null);
        RightService rights = as("anna", RightService.class);
        InvoiceService invoices = as("anna", InvoiceService.class);
        rights.addRights(asList(right));
        SubmissionEncrypted submission = new SubmissionEncrypted();
        submission.setExternalId("external-1");
        submission.setInvoiceIds(asList(invoices.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId()));
        // Submitting marks the invoice SUBMITTED and removes the rights passed along with it.
        invoices.createSubmission(submission, asList(right));
        assertEquals(InvoiceStatus.SUBMITTED, invoices.findInvoiceByExternalId("external-1").getStatus());
        assertNull(rights.findRight("anna", "insurance-a"));
    }

    @Test
    public void keepsInvoiceReceiptsAndAccountingStatements() throws Exception {
        InvoiceReceiptEncrypted receipt = new InvoiceReceiptEncrypted();
        receipt.setInvoiceId("invoice-r1");
        InvoiceService insurance = as("insurance-a", InvoiceService.class);
        AccountingStatementEncrypted statement = new AccountingStatementEncrypted();
        statement.setReceiverId("practice-1");
        insurance.updateOrCreateInvoiceReceipts(asList(receipt));
        insurance.createAccountingStatement(statement, asList());
        // The receipt's owner is expected to be the calling insurer.
        assertEquals("insurance-a", insurance.findInvoiceReceiptsByInvoice(asList("invoice-r1")).iterator().next().getOwnerId());
        assertEquals(1L, (long) as("practice-1", InvoiceService.class).countUnviewedAccountingStatements(null));
    }

    @Test
    public void keepsOneKeyPerHolderAndTellsTheServerFacts() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        // Both key containers for the same holder are expected to carry the same public key.
        assertArrayEquals(anna.fillKeyContainer("practice-1", null, null).getPublicKey(), anna.fillPrivateDataKeyContainer("practice-1").getPublicKey());
        assertEquals("1.0.0-SNAPSHOT", anna.getVersion());
        assertEquals("1.2", anna.getInsuranceGatewayVersion(null));
    }

    /**
     * The personal token is "token-" plus the contract number, and the person's first name is the
     * contract number itself. The insurer is whoever calls, and the returned id comes from the
     * receipt.
     */
    private static String push(String insuranceId, String contractNumber, String policyHolderId) throws Exception {
        InsuredPersonEncrypted insuredPerson = new InsuredPersonEncrypted();
        insuredPerson.setContractNumber(contractNumber);
        insuredPerson.setPersonalToken("token-" + contractNumber);
        insuredPerson.setPolicyHolderId(policyHolderId);
        insuredPerson.setPerson(person(contractNumber));
        return as(insuranceId, InsuredPersonService.class).updateInsuredPersonData(asList(insuredPerson)).get(0).getId();
    }

    /**
     * Every person has the same last name and BIRTH_DATE, so only the first name tells hashes and
     * matches apart.
     */
    private static Person person(String firstName) {
        Person person = new Person();
        person.setFirstName(firstName);
        person.setLastName("Muster");
        person.setBirthDate(BIRTH_DATE);
        return person;
    }

    private static Right right(String recipientId, DateTime validFrom) {
        Right right = new Right();
        right.setRecipientId(recipientId);
        right.setValidFrom(validFrom);
        return right;
    }

    private static AccessRight accessRight(String ownerId, String recipientId) {
        AccessRight right = new AccessRight();
        right.setOwnerId(ownerId);
        right.setRecipientId(recipientId);
        return right;
    }

    /**
     * Each lookup builds a fresh context with principal and credentials both set to the user name,
     * so calls can switch users freely. Beans are found under their interface name followed by
     * "BeanRemote".
     */
    private static <T> T as(String user, Class<T> service) throws Exception {
        Properties properties = new Properties();
        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.setProperty(Context.SECURITY_PRINCIPAL, user);
        properties.setProperty(Context.SECURITY_CREDENTIALS, user);
        return service.cast(new InitialContext(properties).lookup(service.getSimpleName() + "BeanRemote"));
    }
}
