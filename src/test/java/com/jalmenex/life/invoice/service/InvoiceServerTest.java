package com.jalmenex.life.invoice.service;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.contract.exceptions.InsurerSystemException;
import com.jalmenex.life.contract.stub.InsurerGatewayStub;
import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.api.IdentHashMigrationService;
import com.jalmenex.life.invoice.api.InsertRightService;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.api.InvoiceService;
import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.*;
import com.jalmenex.life.participant.dto.PadLine;
import com.jalmenex.life.shared.cdm.Person;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.ejb.EJBAccessException;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class InvoiceServerTest {

    private static final EJBContainer CONTAINER = EJBContainer.createEJBContainer();
    private static final LocalDate BIRTH_DATE = new LocalDate(1980, 5, 17);

    @Test
    public void enablesFindsAndRemovesPaymentReminderConfigurations() throws Exception {
        PaymentReminderConfigurationService anna = as("anna", PaymentReminderConfigurationService.class);
        PaymentReminderConfiguration configuration = new PaymentReminderConfiguration();
        configuration.setInsuranceId("insurance-b");
        anna.enablePaymentReminderConfiguration(asList(configuration, configuration, new PaymentReminderConfiguration()));
        assertEquals(2, anna.findPaymentReminderConfiguration(null).size());
        assertEquals("anna", anna.findPaymentReminderConfiguration("insurance-b").iterator().next().getOwnerId());
        anna.removePaymentReminderConfiguration();
        assertTrue(anna.findPaymentReminderConfiguration(null).isEmpty());
    }

    @Test(expected = EJBAccessException.class)
    public void refusesACallerWithoutTheInvoiceRole() throws Exception {
        as("guest", PaymentReminderConfigurationService.class).findPaymentReminderConfiguration(null);
    }

    @Test
    public void insuranceHandsInInsuredPersonsAndReadsThemBack() throws Exception {
        String holderId = push("insurance-a", "P-1", null);
        String coInsuredId = push("insurance-a", "P-2", holderId);
        assertEquals(holderId, push("insurance-a", "P-1", null));
        InsuredPersonService insurance = as("insurance-a", InsuredPersonService.class);
        assertEquals(2, insurance.getInsuredPersonData("token-P-1", "P-1, P-2").size());
        assertTrue(insurance.findCoInsuredPersonIds().contains(coInsuredId));
        assertEquals(holderId, insurance.resolveInsurancePolicyHolderId(coInsuredId));
        assertEquals("insurance-a", insurance.getInsuranceIdentifierByInsuredPersonId(coInsuredId));
    }

    @Test(expected = InsurerSystemException.class)
    public void aTokenReadsNoOtherInsuredPerson() throws Exception {
        push("insurance-a", "P-4", push("insurance-a", "P-3", null));
        as("insurance-a", InsuredPersonService.class).getInsuredPersonData("token-P-4", "P-3");
    }

    @Test
    public void storesHealthDataAndReadsWhatIsValid() throws Exception {
        String id = push("insurance-a", "H-1", null);
        PolicyEncrypted policy = healthData(new PolicyEncrypted(), id, 5);
        policy.setKeyContainer(new KeyContainer());
        InsuredPersonService insurance = as("insurance-a", InsuredPersonService.class);
        insurance.updateOrCreateHealthData(null, null, null, null, asList(policy), null);
        PolicyEncrypted stored = insurance.getCurrentPolicy("token-H-1", id, null);
        assertEquals(asList(stored), insurance.findPoliciesToUpdate(asList(healthData(new PolicyEncrypted(), id, 1))));
        assertEquals(policy.getKeyContainer(), insurance.getKeyContainerForPolicyToUpdate("token-H-1", "insurance-a", DateTime.now()));
        insurance.updateOrCreateHealthData(null, null, null, null, null, asList(stored));
        assertNull(insurance.getCurrentInsuredHealthData("token-H-1", id, null).getPolicy());
        assertEquals(1, insurance.getPolicies("token-H-1", id, null, null, null).size());
    }

    @Test
    public void enrollsAndResignsAndTellsTheInsurer() throws Exception {
        String id = push("insurance-a", "E-1", null);
        EnrollPatient enrollPatient = new EnrollPatient();
        enrollPatient.setP13nId("owner-e1");
        enrollPatient.setContractNumber("E-1");
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        anna.enrollParticipantForInvoiceManagement(null, enrollPatient, null, false, "context-e1");
        assertTrue(anna.isRegistered("token-E-1", "insurance-a"));
        assertEquals(InsuranceRelationshipStatus.ENROLLED, anna.getInsuranceRelationshipStatus("owner-e1").get("insurance-a"));
        anna.resignInsuredPersonForInvoiceManagement("token-E-1", null);
        assertEquals(InsuranceRelationshipStatus.REGISTERED, anna.getInsuranceRelationshipStatus("owner-e1").get("insurance-a"));
        assertTrue(InsurerGatewayStub.REQUESTS.containsAll(asList("enroll [insurance-a, " + id + ", context-e1]", "resign [insurance-a, " + id + ", null]")));
    }

    @Test
    public void identifiesAnOwnerByContractAndBirthDate() throws Exception {
        String id = push("insurance-a", "I-1", null);
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        assertEquals(IdentificationDataStatus.NOT_FOUND, anna.checkIdentificationDataPresent("anna", "I-1", "insurance-a", BIRTH_DATE.plusDays(1), null));
        assertEquals(IdentificationDataStatus.PRESENT, anna.checkIdentificationDataPresent("anna", "I-1", "insurance-a", BIRTH_DATE, null));
        assertTrue(anna.registerUserForInsurance("I-1", BIRTH_DATE, "insurance-a"));
        assertEquals(IdentificationDataStatus.IDENTIFIED, anna.checkIdentificationDataPresent("anna", "I-1", "insurance-a", BIRTH_DATE, null));
        assertTrue(anna.deregisterInsuredPerson(id));
        assertEquals(id, anna.identifyByOrganisation("owner-i1", "I-1", "insurance-a", BIRTH_DATE, "practice-1", null).getInsuredPersonId());
        assertTrue(anna.requestActivationCodeLetter("owner-i1", "I-1", "insurance-a", BIRTH_DATE, "Main Street 1"));
        assertTrue(InsurerGatewayStub.REQUESTS.contains("sendActivationCodeLetter [insurance-a, I-1, owner-i1, Main Street 1]"));
    }

    @Test
    public void sendsRequestsToTheInsurer() throws Exception {
        String id = push("insurance-a", "R-1", null);
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        anna.enrollInsuredPersonForInvoiceManagement("token-R-1", "R-1", "insurance-a", null);
        anna.triggerInsuredPersonDataUpdate("token-R-1", null, true);
        anna.queryMedicationData("token-R-1", BIRTH_DATE, BIRTH_DATE, null);
        anna.retrieveMedicationData(1, "context-r1");
        assertEquals(ServiceStatus.NOT_FOUND, anna.terminateTechnicalSubContractModules("nobody", asList("module-1")));
        assertTrue(InsurerGatewayStub.REQUESTS.containsAll(asList("requestInsuredPersonData [insurance-a, " + id + ", null, true]",
                "requestMedicationData [insurance-a, " + id + ", 1980-05-17, 1980-05-17, null]")));
        assertTrue(InsurerGatewayStub.REQUESTS.stream().anyMatch(request -> request.contains(id) && request.endsWith("context-r1]")));
    }

    @Test
    public void readsContractedInsurancesFromTheSettings() throws Exception {
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        assertEquals(2, anna.getInsuranceIds().size());
        assertTrue(anna.checkUpgradeAllowed("insurance-a", "insurance-b"));
        assertFalse(anna.checkUpgradeAllowed("insurance-b", "insurance-a"));
    }

    @Test
    public void hashesAPersonPerPadLine() throws Exception {
        InsuredPersonService anna = as("anna", InsuredPersonService.class);
        assertEquals(anna.getPersonIdentHash(person("Eva"), null), anna.getPersonIdentHash(person(" eva"), null));
        assertNotEquals(anna.getPersonIdentHash(person("Eva"), null), anna.getPersonIdentHash(person("Max"), null));
        assertNotEquals(anna.getPersonIdentHash(person("Eva"), null), anna.getPersonIdentHashByVersion(person("Eva"), null, PadLine.V1));
    }

    @Test
    public void discardsTheOwnersPersonsInvoicesAndReceipts() throws Exception {
        String id = push("insurance-a", "D-1", null);
        InvoiceService ben = as("ben", InvoiceService.class);
        String invoiceId = ben.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId();
        ben.createInvoiceReceipt(receipt(invoiceId));
        as("ben", InsuredPersonService.class).registerUserForInsurance("D-1", BIRTH_DATE, "insurance-a");
        as("ben", InsuredPersonService.class).discardInsuredPerson("ben");
        assertNull(as("ben", InsuredPersonService.class).getInsuranceIdentifierByInsuredPersonId(id));
        assertTrue(as("ben", InvoiceService.class).findInvoiceByIds(asList(invoiceId)).isEmpty());
        assertTrue(as("ben", InvoiceService.class).findInvoiceReceiptsByInvoice(asList(invoiceId)).isEmpty());
    }

    @Test
    public void grantsChecksAndRemovesRights() throws Exception {
        RightService ben = as("ben", RightService.class);
        ben.addRights(asList(right("practice-1"), right("insurance-b")));
        ben.findRight("ben", "insurance-b").setValidFrom(DateTime.now().plusDays(1));
        assertEquals(Collections.singletonMap("ben", true), ben.checkRightsForRecipient("practice-1", asList("ben")));
        assertEquals(2, ben.getGrantedRightsByOwner(null).size());
        ben.removeRight("ben", "insurance-b");
        assertNull(ben.findRight("ben", "insurance-b"));
        as("ben", AccessControlService.class).issueAccessRights(asList(accessRight("ben", "practice-1")));
        as("ben", RightService.class).removeInvoiceRightsByRecipient("practice-1");
        assertFalse(as("ben", RightService.class).hasRight("ben", "practice-1"));
        assertTrue(as("ben", AccessControlService.class).hasAccessControlRight(AccessControlType.ACCESS, "ben", "practice-1"));
        as("ben", RightService.class).removeGrantedRightsByRecipient("practice-1");
        assertFalse(as("ben", AccessControlService.class).hasAccessControlRight(AccessControlType.ACCESS, "ben", "practice-1"));
    }

    @Test
    public void aRightCountsFromItsStart() throws Exception {
        Right right = right("insurance-a");
        right.setValidFrom(DateTime.now().plusDays(1));
        as("ben", RightService.class).addRights(asList(right));
        assertFalse(as("ben", RightService.class).hasRight("ben", "insurance-a"));
    }

    @Test
    public void keepsTheAnswerOfAnInsertRight() throws Exception {
        InsertRight answered = insertRight();
        answered.setAnsweredOn(DateTime.now());
        InsertRightService ben = as("ben", InsertRightService.class);
        ben.addInsertRights(asList(insertRight()));
        assertTrue(ben.hasInsertRight("ben", "insurance-b"));
        assertEquals(1, ben.getInsertRightsByRecipient("insurance-b").size());
        ben.addInsertRights(asList(answered));
        ben.updateInsertRights(asList(insertRight()));
        assertTrue(ben.getInsertRightsByRecipient("insurance-b").isEmpty());
        assertEquals(true, as("insurance-b", AccessControlService.class).insertAllowed(asList("ben")).get("ben"));
    }

    @Test
    public void keepsTheConsentOfAnAccessControlRight() throws Exception {
        AccessControlRight right = new AccessControlRight();
        right.setType(AccessControlType.ACCESS);
        right.setRecipientId("practice-2");
        right.setRecipientName("Practice Two");
        right.setConsentPdf(new byte[] {1});
        AccessControlService anna = as("anna", AccessControlService.class);
        anna.addAccessControlRights(asList(right));
        String documentId = anna.getAccessControlRights(AccessControlType.ACCESS, null).stream()
                .filter(stored -> stored.getRecipientId().equals("practice-2")).findFirst().get().getConsentDocumentId();
        assertArrayEquals(new byte[] {1}, anna.getConsentPdf(documentId));
        assertEquals(asList("http://localhost:8080/content/consent/" + documentId), anna.getConsentPdfLinksForInstitutions(asList("practice-2")));
        assertEquals("Practice Two", anna.getOrganization("practice-2").getName());
        anna.revokeAccessControlRights(asList(right));
        assertEquals(asList(documentId), anna.removeUnusedConsentDocuments());
    }

    @Test
    public void givesARecipientTheIdentHashesOfItsOwners() throws Exception {
        DateTime since = DateTime.now();
        AccessControlService insurance = as("insurance-b", AccessControlService.class);
        insurance.issueAccessRights(asList(accessRight(owned("owner-h1"), "insurance-b"), accessRight(owned("owner-h2"), "insurance-b")));
        String hash = as("insurance-b", InsuredPersonService.class).getPersonIdentHash(person("owner-h1"), null);
        insurance = as("insurance-b", AccessControlService.class);
        IdentHashesDeltaResult delta = insurance.getIdentHashesDelta(since, 1);
        assertEquals(asList(hash), asList(delta.getPairs().get(0).getIdentHash()));
        assertEquals("owner-h1", insurance.getCgmUidsByIdentHashes(asList(hash)).get(0).getCgmUid());
    }

    @Test
    public void writesTheIdentHashMigrationFile() throws Exception {
        owned("owner-m1");
        String jobId = as("insurance-b", IdentHashMigrationService.class).startIdentHashMigration(1, asList("owner-m1"), null);
        assertEquals(asList(PadLine.V1.identHash(person("owner-m1"), null) + ";owner-m1"),
                Files.readAllLines(Paths.get(System.getProperty("java.io.tmpdir"), jobId + ".csv")));
    }

    @Test
    public void createsAnInvoiceForAnOwnerWhoGaveAnInsertRight() throws Exception {
        AccessControlRight right = new AccessControlRight();
        right.setType(AccessControlType.INSERT);
        right.setRecipientId("practice-1");
        as("anna", AccessControlService.class).addAccessControlRights(asList(right));
        InvoiceEncrypted invoice = new InvoiceEncrypted();
        invoice.setOwnerId("anna");
        InvoiceService practice = as("practice-1", InvoiceService.class);
        InvoiceEncrypted stored = practice.uploadInvoice(invoice, asList(new InvoiceAttachment()));
        assertEquals("practice-1", stored.getCreatorId());
        assertEquals(1, practice.findStaticContentUrls("app", stored.getAttachmentIds()).size());
        invoice.setOwnerId("ben");
        try {
            practice.createInvoice(invoice, null, null);
            fail();
        } catch (EJBAccessException expected) {
        }
    }

    @Test
    public void updatesAndListsInvoices() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        InvoiceEncrypted invoice = anna.getInvoiceById(anna.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId());
        invoice.setAssignee("assignee-1");
        anna.updateInvoiceAttributes(invoice);
        assertEquals(asList("unknown"), anna.setInvoicesStatus(asList(invoice.getId(), "unknown"), "ACCEPTED"));
        anna.updateInvoiceStatus(invoice.getId(), InvoiceStatus.PAID, InvoiceStatus.REJECTED);
        assertEquals(InvoiceStatus.ACCEPTED, anna.getInvoicesByOwner(null, "assignee-1", null, new ListPage()).get(0).getStatus());
        anna.setInvoiceArchived(asList(invoice.getId()), true);
        assertTrue(anna.getInvoicesByOwner(null, "assignee-1", null, null).isEmpty());
        assertTrue(anna.updateInvoiceDueOn(invoice).getDueOn().getDayOfWeek() <= DateTimeConstants.FRIDAY);
    }

    @Test
    public void submitsInvoicesAndRevokesTheGivenRights() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        SubmissionEncrypted submission = new SubmissionEncrypted();
        submission.setExternalId("external-1");
        submission.setInvoiceIds(asList(anna.createInvoice(new InvoiceEncrypted(), null, null).getInvoiceId()));
        submission.setData(new byte[] {1});
        as("anna", RightService.class).addRights(asList(right("insurance-a")));
        Right right = right("insurance-a");
        right.setOwnerId("anna");
        anna = as("anna", InvoiceService.class);
        anna.createSubmission(submission, asList(right));
        assertEquals(InvoiceStatus.SUBMITTED, anna.findInvoiceByExternalId("external-1").getStatus());
        assertNull(as("anna", RightService.class).findRight("anna", "insurance-a"));
        SubmissionFilter filter = new SubmissionFilter();
        filter.setOwnerId("anna");
        SubmissionEncrypted slim = as("anna", InvoiceService.class).getSlimSubmissionsByFilter(filter, asList("externalId")).get(0);
        assertEquals(asList("external-1", null, null), asList(slim.getExternalId(), slim.getOwnerId(), slim.getData()));
    }

    @Test
    public void keepsInvoiceReceipts() throws Exception {
        InvoiceService insurance = as("insurance-a", InvoiceService.class);
        insurance.updateOrCreateInvoiceReceipts(asList(receipt("invoice-r1")));
        InvoiceReceiptEncrypted stored = insurance.findInvoiceReceiptsByInvoice(asList("invoice-r1")).iterator().next();
        assertEquals("insurance-a", insurance.getInvoiceReceiptById(stored.getId()).getOwnerId());
        insurance.deleteInvoiceReceipt(stored.getId());
        assertTrue(insurance.findInvoiceReceiptsByInvoice(asList("invoice-r1")).isEmpty());
    }

    @Test
    public void sendsAccountingStatements() throws Exception {
        AccountingStatementEncrypted statement = new AccountingStatementEncrypted();
        statement.setReceiverId("practice-1");
        String id = as("insurance-a", InvoiceService.class).createAccountingStatement(statement, asList()).getId();
        InvoiceService practice = as("practice-1", InvoiceService.class);
        assertEquals(1L, (long) practice.countUnviewedAccountingStatements(null));
        assertEquals("insurance-a", practice.getAccountingStatements(null, LocalDate.now(), null, null, true, null).iterator().next().getSenderId());
        practice.setAccountingStatementViewedTime(asList(id));
        assertEquals(0L, (long) practice.countUnviewedAccountingStatements(null));
    }

    @Test
    public void keepsOneKeyPerHolder() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        assertArrayEquals(anna.fillKeyContainer("practice-1", null, null).getPublicKey(), anna.fillPrivateDataKeyContainer("practice-1").getPublicKey());
        assertFalse(Arrays.equals(anna.fillKeyContainer("practice-1", null, null).getPublicKey(), anna.fillPrivateDataKeyContainer("anna").getPublicKey()));
    }

    @Test
    public void tellsTheServerFacts() throws Exception {
        InvoiceService anna = as("anna", InvoiceService.class);
        assertEquals("1.0.0-SNAPSHOT", anna.getVersion());
        assertEquals("1.2", anna.getInsuranceGatewayVersion(null));
        assertNotNull(anna.getServerTime());
    }

    static String push(String insuranceId, String contractNumber, String policyHolderId) throws Exception {
        InsuredPersonEncrypted insuredPerson = new InsuredPersonEncrypted();
        insuredPerson.setContractNumber(contractNumber);
        insuredPerson.setPersonalToken("token-" + contractNumber);
        insuredPerson.setPolicyHolderId(policyHolderId);
        insuredPerson.setPerson(person(contractNumber));
        return as(insuranceId, InsuredPersonService.class).updateInsuredPersonData(Collections.singletonList(insuredPerson)).get(0).getId();
    }

    static Person person(String firstName) {
        Person person = new Person();
        person.setFirstName(firstName);
        person.setLastName("Muster");
        person.setBirthDate(BIRTH_DATE);
        return person;
    }

    private static <T extends HealthDataEncrypted> T healthData(T entry, String insuredPersonId, int daysAgo) {
        entry.setInsuredPersonId(insuredPersonId);
        entry.setValidFrom(DateTime.now().minusDays(daysAgo));
        return entry;
    }

    private static InvoiceReceiptEncrypted receipt(String invoiceId) {
        InvoiceReceiptEncrypted receipt = new InvoiceReceiptEncrypted();
        receipt.setInvoiceId(invoiceId);
        return receipt;
    }

    private static String owned(String ownerId) throws Exception {
        push("insurance-b", ownerId, null);
        as("insurance-b", InsuredPersonService.class).identifyByOrganisation(ownerId, ownerId, "insurance-b", BIRTH_DATE, "practice-1", null);
        return ownerId;
    }

    private static Right right(String recipientId) {
        Right right = new Right();
        right.setRecipientId(recipientId);
        return right;
    }

    private static AccessRight accessRight(String ownerId, String recipientId) {
        AccessRight right = new AccessRight();
        right.setOwnerId(ownerId);
        right.setRecipientId(recipientId);
        return right;
    }

    private static InsertRight insertRight() {
        InsertRight right = new InsertRight();
        right.setRecipientId("insurance-b");
        return right;
    }

    private static <T> T as(String user, Class<T> service) throws Exception {
        Properties properties = new Properties();
        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.setProperty(Context.SECURITY_PRINCIPAL, user);
        properties.setProperty(Context.SECURITY_CREDENTIALS, user);
        return service.cast(new InitialContext(properties).lookup(service.getSimpleName() + "BeanRemote"));
    }
}
