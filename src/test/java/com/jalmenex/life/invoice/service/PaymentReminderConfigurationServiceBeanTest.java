package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;

import java.util.Arrays;

import javax.ejb.EJBAccessException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PaymentReminderConfigurationServiceBeanTest {

    @Test
    public void enablesFindsAndRemovesTheCallersConfigurations() throws Exception {
        PaymentReminderConfigurationService service = Services.as("anna", PaymentReminderConfigurationService.class);
        service.enablePaymentReminderConfiguration(Arrays.asList(configuration("insurance-a", true), configuration("insurance-b", false)));
        service.enablePaymentReminderConfiguration(Arrays.asList(configuration("insurance-b", true)));

        assertEquals(2, service.findPaymentReminderConfiguration(null).size());
        PaymentReminderConfiguration found = service.findPaymentReminderConfiguration("insurance-b").iterator().next();
        assertEquals("anna", found.getOwnerId());
        assertTrue(found.isEnabled());

        service.removePaymentReminderConfiguration();
        assertTrue(service.findPaymentReminderConfiguration(null).isEmpty());
    }

    @Test(expected = EJBAccessException.class)
    public void refusesACallerWithoutTheInvoiceRole() throws Exception {
        Services.as("guest", PaymentReminderConfigurationService.class).findPaymentReminderConfiguration(null);
    }

    private static PaymentReminderConfiguration configuration(String insuranceId, boolean enabled) {
        PaymentReminderConfiguration configuration = new PaymentReminderConfiguration();
        configuration.setInsuranceId(insuranceId);
        configuration.setEnabled(enabled);
        return configuration;
    }
}
