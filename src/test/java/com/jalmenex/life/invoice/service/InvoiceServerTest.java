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

/**
 * The jobs of the seven services, called by logged-in users in one embedded container.
 */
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
        PolicyEncrypted previous = healthData(new PolicyEncrypted(), id, 30);
        PolicyEncrypted current = healthData(new PolicyEncrypted(), id, 5);
        previous.setValidTo(current.getValidFrom());
        current.setKeyContainer(new KeyContainer());
        InsuredPersonService insurance = as("insurance-a", InsuredPersonService.class);
        insurance.updateOrCreateHealthData(null, null, asList(healthData(new RetentionEncrypted(), id, 5)), null, asList(previous, current), null);
        insurance.updateOrCreateHealthData(null, null, null, asList(insurance.getCurrentRetention("token-H-1", id, null)), null, null);

        PolicyEncrypted stored = insurance.getCurrentPolicy("token-H-1", id, null);
        assertEquals(asList(stored), insurance.getPolicies("token-H-1", id, DateTime.now().minusDays(1), null, null));
        assertNull(insurance.getCurrentInsuredHealthData("token-H-1", id, null).getRetention());
        assertEquals(asList(stored), insurance.findPoliciesToUpdate(asList(healthData(new PolicyEncrypted(), id, 1))));
        assertEquals(current.getKeyContainer(), insurance.getKeyContainerForPolicyToUpdate("token-H-1", "insurance-a", DateTime.now()));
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

    private static <T> T as(String user, Class<T> service) throws Exception {
        Properties properties = new Properties();
        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.setProperty(Context.SECURITY_PRINCIPAL, user);
        properties.setProperty(Context.SECURITY_CREDENTIALS, user);
        return service.cast(new InitialContext(properties).lookup(service.getSimpleName() + "BeanRemote"));
    }
}
