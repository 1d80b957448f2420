package com.jalmenex.life.invoice.service;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;

/**
 * What the service beans share: the store and the caller.
 */
public abstract class AbstractServiceBean {

    @EJB
    protected InvoiceStore store;

    @Resource
    protected SessionContext context;

    /**
     * @return the name of the current caller
     */
    @Nonnull
    protected String caller() {
        return context.getCallerPrincipal().getName();
    }

    /**
     * @param id an ID
     * @return the given ID; the current caller if {@code null}
     */
    @Nonnull
    protected String orCaller(@Nullable String id) {
        return id == null ? caller() : id;
    }

    /**
     * @return a new random ID
     */
    @Nonnull
    protected static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param entries the stored entries by ID
     * @param id the ID to look up
     * @return the stored entry
     * @throws IllegalArgumentException if no entry has the ID
     */
    @Nonnull
    protected static <T> T found(@Nonnull Map<String, T> entries, @Nonnull String id) {
        T entry = entries.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown ID " + id);
        }
        return entry;
    }
}
