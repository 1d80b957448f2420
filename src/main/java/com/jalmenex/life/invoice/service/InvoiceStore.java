/*
 * Keeps the invoice server's data in memory in one container-managed singleton and reads its
 * settings from the classpath file invoice.properties at construction. Service beans fetch the
 * maps and lists through the Lombok getters and change them in place, so all callers share these
 * live collections. The READ lock lets every call run concurrently, leaving thread safety to the
 * concurrent collection types.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccountingStatementEncrypted;
import com.jalmenex.life.invoice.dto.HealthDataEncrypted;
import com.jalmenex.life.invoice.dto.InsuredPersonEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceAttachment;
import com.jalmenex.life.invoice.dto.InvoiceEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceReceiptEncrypted;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.invoice.dto.SubmissionEncrypted;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * The in-memory data of the invoice server and its settings from {@code invoice.properties}.
 */
@Singleton
@Lock(LockType.READ)
@Getter
public class InvoiceStore {

    /**
     * Keyed by string ids; ConcurrentHashMap rejects null keys and values, so entries need both
     * set.
     */
    private final Map<String, InvoiceEncrypted> invoices = new ConcurrentHashMap<>();
    private final Map<String, InvoiceAttachment> attachments = new ConcurrentHashMap<>();
    private final Map<String, SubmissionEncrypted> submissions = new ConcurrentHashMap<>();
    private final Map<String, InvoiceReceiptEncrypted> invoiceReceipts = new ConcurrentHashMap<>();
    private final Map<String, AccountingStatementEncrypted> accountingStatements = new ConcurrentHashMap<>();
    private final Map<String, InsuredPersonEncrypted> insuredPersons = new ConcurrentHashMap<>();
    private final Map<String, HealthDataEncrypted> healthData = new ConcurrentHashMap<>();
    private final Map<String, byte[]> consentDocuments = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> keyPairs = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let readers iterate while others write without
     * ConcurrentModificationException; each change copies the array.
     */
    private final List<Right> rights = new CopyOnWriteArrayList<>();
    private final List<AccessControlRight> accessControlRights = new CopyOnWriteArrayList<>();
    private final List<PaymentReminderConfiguration> paymentReminderConfigurations = new CopyOnWriteArrayList<>();
    private final Properties settings = new Properties();

    @SneakyThrows
    public InvoiceStore() {
        // If the resource is absent the stream is null and load throws NullPointerException; an
        // IOException escapes unchecked via @SneakyThrows, so either stops construction.
        try (InputStream in = InvoiceStore.class.getResourceAsStream("/invoice.properties")) {
            settings.load(in);
        }
    }

    /**
     * Returns null when the key is not in the file.
     */
    @Nullable
    public String setting(@Nonnull String key) {
        return settings.getProperty(key);
    }
}
