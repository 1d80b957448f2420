package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.common.security.annotations.RequiresAny;
import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccessRight;
import com.jalmenex.life.invoice.dto.IdentHashCgmUidPair;
import com.jalmenex.life.invoice.dto.IdentHashesDeltaResult;
import com.jalmenex.life.invoice.dto.InsertRight;
import com.jalmenex.life.shared.cdm.Organization;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

import org.joda.time.DateTime;

@Remote
@RequiresAny("invoice")
public interface AccessControlService {

    /**
     * Adds access control rights.
     *
     * @param rights the rights to add
     */
    @NonXA
    void addAccessControlRights(@Nonnull Collection<AccessControlRight> rights);

    /**
     * Checks if the specified recipient has an access control right of the specified type on the specified owner.
     *
     * @param type the type
     * @param ownerId the owner ID
     * @param recipientId the recipient ID; if {@code null}, it defaults to the current caller
     *
     * @return {@code true} if the specified recipient has an access control right on the specified owner; otherwise, {@code false}
     */
    @NonXA
    boolean hasAccessControlRight(@Nonnull AccessControlType type, @Nonnull String ownerId, @Nullable String recipientId);

    /**
     * Gets access control rights by owner.
     *
     * @param type the type
     * @param ownerId the owner ID; if {@code null}, it defaults to the current caller
     * @return the collection of access control rights
     */
    @NonXA
    Collection<AccessControlRight> getAccessControlRights(@Nonnull AccessControlType type, @Nullable String ownerId);

    /**
     * Deprecated. getUserTypeAccessControlRightsMapByOwners takes the same type and owners and
     * returns full AccessControlRight objects instead of plain strings.
     */
    @NonXA
    @Deprecated
    Map<String, Set<String>> getAccessControlRightsMapByOwners(@Nonnull AccessControlType type, @Nonnull List<String> ownerIds);

    /**
     * Gets the access control rights by owners grouped by recipient type.
     *
     * @param type the type
     * @param ownerIds the owner IDs
     * @param ignorePrivateRights if true filters the returned results to ignore private rights
     * @return the collection of access control rights
     */
    @NonXA
    Map<String, Map<String, Collection<AccessControlRight>>> getUserTypeAccessControlRightsMapByOwners(@Nonnull AccessControlType type,
        @Nonnull Collection<String> ownerIds, @Nullable Boolean ignorePrivateRights);

    /**
     * Gets the rights to insert for a recipient.
     *
     * @param recipientId the recipient
     * @return the collection of insert rights
     */
    @NonXA
    Collection<InsertRight> getInsertRights(@Nonnull String recipientId);

    /**
     * Returns a mobile consent document (PDF) by its ID.
     *
     * @param documentId the document ID
     *
     * @return the document bytes; {@code null} if the document does not exist
     *
     * @throws IOException if the document cannot be read
     */
    @NonXA
    byte[] getConsentPdf(String documentId) throws IOException;

    /**
     * The result carries no nullness annotation, so callers should check for null.
     */
    @NonXA
    Organization getOrganization(String organizationId);

    @NonXA
    List<String> getConsentPdfLinksForInstitutions(List<String> organizationIds);

    /**
     * The result is declared non-null, unlike getConsentPdfLinksForInstitutions, whose argument
     * and result carry no nullness annotation.
     */
    @NonXA
    @Nonnull
    List<String> getConsentPdfLinksForRights(@Nonnull List<String> rightsIDs);

    @NonXA
    Collection<String> removeUnusedConsentDocuments();

    @NonXA
    void revokeAccessControlRights(@Nonnull Collection<AccessControlRight> rights);

    @NonXA
    IdentHashesDeltaResult getIdentHashesDelta(DateTime since, int max);

    /**
     * padLineLevel is a String here, whereas InsuredPersonService.getPersonIdentHashByVersion
     * takes a PadLine.
     */
    @NonXA
    IdentHashesDeltaResult getIdentHashesDeltaByVersion(DateTime since, int version, String padLineLevel);

    /**
     * Deprecated. It takes no input and returns the whole map, while the two pair lookups below
     * take explicit hashes or uids.
     */
    @NonXA
    @Deprecated
    Map<String, String> getIdentHashCgmIdMap();

    @NonXA
    @Nonnull
    List<IdentHashCgmUidPair> getCgmUidsByIdentHashes(
        @Nonnull Collection<String> identHashes);

    /**
     * cgmUids is a Set, so each uid is asked for once. getCgmUidsByIdentHashes accepts a
     * Collection that may repeat hashes.
     */
    @NonXA
    @Nonnull
    List<IdentHashCgmUidPair> getIdentHashByCgmUids(@Nonnull Set<String> cgmUids, String version);

    /**
     * Takes AccessRight, which is a different type from the AccessControlRight used by the add and
     * revoke methods.
     */
    @NonXA
    void issueAccessRights(@Nonnull Collection<AccessRight> rights);

    @NonXA
    Map<String, Boolean> insertAllowed(@Nonnull Collection<String> ownerIds);
}
