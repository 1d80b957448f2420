/*
 * Stores, deletes and lists payment reminder configurations in the shared InvoiceStore list,
 * scoping every operation to the owner id from caller().
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

@Stateless
public class PaymentReminderConfigurationServiceBean extends AbstractServiceBean implements PaymentReminderConfigurationService {

    @Override
    public void enablePaymentReminderConfiguration(Collection<PaymentReminderConfiguration> paymentReminderConfigurationList) {
        List<PaymentReminderConfiguration> configurations = store.getPaymentReminderConfigurations();
        for (PaymentReminderConfiguration configuration : paymentReminderConfigurationList) {
            configuration.setOwnerId(caller());
            // Dropping the caller's stored entry for the same insurance id before adding keeps one
            // per owner and insurance; two inputs with insurance id A leave only the second.
            configurations.removeIf(stored -> stored.getOwnerId().equals(caller()) && stored.getInsuranceId().equals(configuration.getInsuranceId()));
            configurations.add(configuration);
        }
    }

    @Override
    public void removePaymentReminderConfiguration() {
        // Removes all of the caller's configurations, whatever their insurance id.
        store.getPaymentReminderConfigurations().removeIf(configuration -> configuration.getOwnerId().equals(caller()));
    }

    @Override
    public Collection<PaymentReminderConfiguration> findPaymentReminderConfiguration(String insuranceId) {
        // A null insuranceId returns all of the caller's configurations; the result is a new list,
        // not the stored one.
        return store.getPaymentReminderConfigurations().stream().filter(configuration -> configuration.getOwnerId().equals(caller()))
                .filter(configuration -> insuranceId == null || insuranceId.equals(configuration.getInsuranceId())).collect(Collectors.toList());
    }
}
