package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.security.annotations.RequiresAny;
import com.jalmenex.life.invoice.dto.InsertRight;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.ejb.Remote;

/**
 * Service for managing insert rights. An insert right gives a recipient the right to insert invoices on the behalf of an owner.
 *
 * @deprecated Use {@link AccessControlService}
 */
@Deprecated
@Remote
@RequiresAny("invoice")
public interface InsertRightService {

    /**
     * Adds  insert rights.
     *
     * @param insertRights the insert rights
     *
     * @deprecated Use {@link AccessControlService#addAccessControlRights(java.util.Collection)}
     */
    @Deprecated
    void addInsertRights(@Nonnull Collection<InsertRight> insertRights);

    /**
     * Updates insert rights.
     *
     * @param insertRights the insert rights
     *
     * @deprecated InsertRight#ANSWERED_ON cannot be updated
     */
    @Deprecated
    void updateInsertRights(@Nonnull Collection<InsertRight> insertRights);

    /**
     * Checks if the caller has an insert right for a specified owner.
     *
     * @param owner the owner ID
     * @param recipient the recipient ID
     *
     * @return {@code true} if an insert right exists; otherwise, {@code false}
     *
     * @deprecated Use {@link AccessControlService#hasAccessControlRight(com.jalmenex.life.invoice.dto.AccessControlType, String, String)}
     */
    @Deprecated
    boolean hasInsertRight(@Nonnull String owner, @Nonnull String recipient);

    /**
     * Retrieves the insert rights which are granted for an insurance. This are rights owned by the caller insurance, only rights which are
     * pending are returned.
     * Access rights can be retrieved with the {@link com.jalmenex.life.invoice.api.RightService} service
     *
     * @param recipientId the recipient
     *
     * @return a collection containing the insert right
     *
     * @deprecated Use {@link AccessControlService#getAccessControlRights(com.jalmenex.life.invoice.dto.AccessControlType, String)}
     */
    @Deprecated
    Collection<InsertRight> getInsertRightsByRecipient(@Nonnull String recipientId);
}
