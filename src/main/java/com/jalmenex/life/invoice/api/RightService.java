package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.common.security.annotations.RequiresAny;
import com.jalmenex.life.invoice.dto.Right;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

import org.joda.time.DateTime;

/**
 * Service for managing rights. A right is an attribute which is set on the relation between an owner and an recipient and it cannot be set by
 * one party alone.
 */
@Remote
@RequiresAny("invoice")
public interface RightService {

    /**
     * Adds rights on recipients.
     *
     * @param rights the rights to be added
     */
    @NonXA
    void addRights(@Nonnull Collection<Right> rights);

    /**
     * Removes a right.
     *
     * @param ownerId the ID of the owner
     * @param recipientId the ID of the recipient
     */
    @NonXA
    void removeRight(@Nonnull String ownerId, @Nonnull String recipientId);

    /**
     * Checks if a right is set for a given owner and a given recipient. If the right have a start date in the future, it will not be valid.
     *
     * @param ownerId the ID of the owner
     * @param recipientId the ID of the recipient
     *
     * @return {@code true} if the right is set; otherwise, {@code false}
     */
    @NonXA
    boolean hasRight(@Nonnull String ownerId, @Nonnull String recipientId);

    /**
     * Checks the existence of rights.
     *
     * @param recipientId the right recipient  where to look into
     * @param ownerIds the list of owner ids to be checked for a right
     *
     * @return the map with user identifiers already mapped to {@code true} or {@code false}
     */
    @NonXA
    @Nonnull
    Map<String, Boolean> checkRightsForRecipient(@Nonnull String recipientId, @Nonnull Collection<String> ownerIds);

    /**
     * Finds a right given by the owner id and the recipient id.
     *
     * @param ownerId the ID of the owner
     * @param recipientId the ID of the recipient
     *
     * @return the found right
     */
    @NonXA
    @Nullable
    Right findRight(@Nonnull String ownerId, @Nonnull String recipientId);

    /**
     * Retrieves the rights which are granted to the caller insurance.
     *
     * @param recipientId the recipient
     *
     * @return a collection containing the corresponding rights. Only rights associated to the caller-insurance are returned.
     */
    @NonXA
    @Nonnull
    Collection<GrantedRight> getGrantedRightsByOwner(@Nullable String recipientId);

    /**
     * Retrieves the insert rights or rights which are given by an insurance. This are the rights owned by the caller insurance, only rights
     * which are pending are returned. The resource owner can be retrieved with {@link GrantedRight#getOwnerId()}.
     *
     * @param recipientId the recipient
     *
     * @return a collection containing the corresponding rights. Only rights associated to the caller-insurance are returned.
     */
    @NonXA
    @Nonnull
    Collection<GrantedRight> getGrantedRightsByRecipient(@Nullable String recipientId);

    /**
     * Removes all rights, insertRights and accessControlRights granted by the caller to resource of the given recipient.
     *
     * @param recipientId the recipientId
     *
     * @deprecated do not use since accessControlRights can be sensitive and you can only revoke accessControlRights via consentFlow.
     */
    @Deprecated
    @NonXA
    void removeGrantedRightsByRecipient(@Nonnull String recipientId);

    /**
     * Removes all rights and insertRights granted by the caller to resource of the given recipient.
     *
     * @param recipientId the recipientId
     */
    @NonXA
    void removeInvoiceRightsByRecipient(@Nonnull String recipientId);

    /**
     * Issues rights on an invoice submission.
     *
     * @param rights the rights to be issued
     */
    @NonXA
    @AccessRestriction(rest = false)
    void issueRightsOnInvoiceSubmission(@Nonnull Collection<Right> rights);

    /**
     * Retrieves the issued rights for a given recipient.
     *
     * @param recipientId the recipient id.
     * @param createdAt Retrieves all rights with creation timestamp bigger than creation timestamp of this right.
     * @return the rights
     */
    @NonXA
    Collection<Right> getRightsForRecipient(@Nonnull String recipientId, @Nonnull DateTime createdAt);


}
