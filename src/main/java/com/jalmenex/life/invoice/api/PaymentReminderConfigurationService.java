package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.common.security.annotations.RequiresAny;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * removePaymentReminderConfiguration takes no argument, so it cannot be limited to one insurance
 * the way findPaymentReminderConfiguration can. Disabling goes through
 * enablePaymentReminderConfiguration, not through removal.
 */
@Remote
@RequiresAny("invoice")
public interface PaymentReminderConfigurationService {

    /**
     * Enables or disables notifications for payment reminders.
     *
     * @param paymentReminderConfigurationList the payment reminder configuration
     */
    @NonXA
    void enablePaymentReminderConfiguration(@Nonnull Collection<PaymentReminderConfiguration> paymentReminderConfigurationList);

    /**
     * Removes the payment reminder configuration.
     */
    @NonXA
    void removePaymentReminderConfiguration();

    /**
     * Searches for payment reminder configurations.
     *
     * @param insuranceId optional insurance id to filter the configurations
     *
     * @return the payment reminder configurations
     */
    @NonXA
    @Nonnull
    Collection<PaymentReminderConfiguration> findPaymentReminderConfiguration(@Nullable String insuranceId);
}
