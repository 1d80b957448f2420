/*
 * Base for the stateless beans, into which the container injects the InvoiceStore and the session
 * context. Its helpers give the principal name, turn a null id into that name, mint random UUID
 * strings, and look up a map entry or throw IllegalArgumentException naming the id.
 */
package com.jalmenex.life.invoice.service;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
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

    @Nonnull
    protected String caller() {
        return context.getCallerPrincipal().getName();
    }

    @Nonnull
    protected String orCaller(String id) {
        return id == null ? caller() : id;
    }

    @Nonnull
    protected static String newId() {
        return UUID.randomUUID().toString();
    }

    @Nonnull
    protected static <T> T found(Map<String, T> entries, String id) {
        T entry = entries.get(id);
        // A key mapped to null is treated the same as a key that is absent.
        if (entry == null) {
            throw new IllegalArgumentException("Unknown ID " + id);
        }
        return entry;
    }
}
