/*
 * Keeps access-control rights as one flat collection in the shared store and answers every query
 * by scanning it. A right's identity is its type, owner and recipient: adding replaces any stored
 * right with that triple, and revoking removes by the same triple. Consent PDFs are split off into
 * a separate document map keyed by the right's id. Ident-hash queries start from the rights whose
 * recipient is the caller, of either type, take each distinct owner, find that owner's first
 * insured person with a Person, and hash it through a PadLine version.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccessRight;
import com.jalmenex.life.invoice.dto.IdentHashCgmUidPair;
import com.jalmenex.life.invoice.dto.IdentHashesDeltaResult;
import com.jalmenex.life.invoice.dto.InsertRight;
import com.jalmenex.life.participant.dto.PadLine;
import com.jalmenex.life.shared.cdm.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;

import org.joda.time.DateTime;

@Stateless
public class AccessControlServiceBean extends AbstractServiceBean implements AccessControlService {

    @Override
    public void addAccessControlRights(Collection<AccessControlRight> rights) {
        for (AccessControlRight right : rights) {
            right.setOwnerId(orCaller(right.getOwnerId()));
            right.setId(right.getId() == null ? newId() : right.getId());
            right.setCreatedAt(DateTime.now());
            // The PDF bytes move into the document map under the right's id and are cleared from
            // the right. A right sent without a PDF keeps whatever consentDocumentId it arrived
            // with.
            if (right.getConsentPdf() != null) {
                store.getConsentDocuments().put(right.getId(), right.getConsentPdf());
                right.setConsentDocumentId(right.getId());
                right.setConsentPdf(null);
            }
            // Removing before adding stops this method from storing a second right for the same
            // triple. Re-adding replaces the old entry with its id and createdAt, and the replaced
            // right's document stays in the map until removeUnusedConsentDocuments runs. Within
            // one batch, a later duplicate wins.
            store.getAccessControlRights().removeIf(stored -> sameRight(stored, right.getType(), right.getOwnerId(), right.getRecipientId()));
            store.getAccessControlRights().add(right);
        }
    }

    @Override
    public boolean hasAccessControlRight(AccessControlType type, String ownerId, String recipientId) {
        return store.getAccessControlRights().stream().anyMatch(right -> sameRight(right, type, ownerId, orCaller(recipientId)));
    }

    @Override
    public Collection<AccessControlRight> getAccessControlRights(AccessControlType type, String ownerId) {
        // Here only the owner defaults to the caller, and the type must match as well.
        return ofOwners(type, Collections.singleton(orCaller(ownerId))).collect(Collectors.toList());
    }

    @Override
    public Map<String, Set<String>> getAccessControlRightsMapByOwners(AccessControlType type, List<String> ownerIds) {
        // Groups recipient ids by owner. Owners without a right of this type are missing from the
        // map rather than mapped to an empty set. Example: rights A to X, A to Y and B to X,
        // queried with owners [A, C], give {A=[X, Y]}.
        return ofOwners(type, ownerIds).collect(Collectors.groupingBy(AccessControlRight::getOwnerId,
                Collectors.mapping(AccessControlRight::getRecipientId, Collectors.toSet())));
    }

    @Override
    public Map<String, Map<String, Collection<AccessControlRight>>> getUserTypeAccessControlRightsMapByOwners(AccessControlType type,
            Collection<String> ownerIds, Boolean ignorePrivateRights) {
        // Groups by owner and then by recipientType passed through String.valueOf, so rights with
        // a null recipientType land under the key "null". Private rights are dropped only when
        // ignorePrivateRights is TRUE; null or FALSE keeps them.
        return ofOwners(type, ownerIds).filter(right -> !(Boolean.TRUE.equals(ignorePrivateRights) && right.isPrivateRight()))
                .collect(Collectors.groupingBy(AccessControlRight::getOwnerId, Collectors.groupingBy(right -> String.valueOf(right.getRecipientType()),
                        Collectors.toCollection(ArrayList::new))));
    }

    @Override
    public Collection<InsertRight> getInsertRights(String recipientId) {
        // Selects by runtime class rather than by the type field: only InsertRight instances
        // count. recipientId is compared as given and is not defaulted to the caller.
        return store.getAccessControlRights().stream().filter(right -> right instanceof InsertRight && right.getRecipientId().equals(recipientId))
                .map(InsertRight.class::cast).collect(Collectors.toList());
    }

    @Override
    public byte[] getConsentPdf(String documentId) {
        // An unknown document id gives null rather than an exception.
        return store.getConsentDocuments().get(documentId);
    }

    @Override
    public Organization getOrganization(String organizationId) {
        // Builds the organization only from the first right that the store yields for this
        // recipient, so only id and name are set. With no matching right the result is null.
        return store.getAccessControlRights().stream().filter(right -> right.getRecipientId().equals(organizationId)).findFirst().map(right -> {
            Organization organization = new Organization();
            organization.setId(organizationId);
            organization.setName(right.getRecipientName());
            return organization;
        }).orElse(null);
    }

    @Override
    public List<String> getConsentPdfLinksForInstitutions(List<String> organizationIds) {
        // Limited to rights the caller owns whose recipient is in the list; there is one link per
        // matching right that has a consent document.
        return consentPdfLinks(right -> right.getOwnerId().equals(caller()) && organizationIds.contains(right.getRecipientId()));
    }

    @Override
    public List<String> getConsentPdfLinksForRights(List<String> rightsIDs) {
        // Selects by right id alone; neither owner nor recipient is checked here.
        return consentPdfLinks(right -> rightsIDs.contains(right.getId()));
    }

    @Override
    public Collection<String> removeUnusedConsentDocuments() {
        // A document counts as used while any stored right names it; rights without a document
        // only add null to the set.
        Set<String> used = store.getAccessControlRights().stream().map(AccessControlRight::getConsentDocumentId).collect(Collectors.toSet());
        List<String> unused = store.getConsentDocuments().keySet().stream().filter(documentId -> !used.contains(documentId)).collect(Collectors.toList());
        // Unused ids are gathered into a list first, so the key set is not changed while it is
        // being streamed; the same list is returned as the removed ids.
        store.getConsentDocuments().keySet().removeAll(unused);
        return unused;
    }

    @Override
    public void revokeAccessControlRights(Collection<AccessControlRight> rights) {
        for (AccessControlRight right : rights) {
            // Matches only on type, owner and recipient, with a null owner read as the caller, so
            // the id and dates of the passed right play no part. Documents of removed rights stay
            // in the map until removeUnusedConsentDocuments runs.
            store.getAccessControlRights().removeIf(stored -> sameRight(stored, right.getType(), orCaller(right.getOwnerId()), right.getRecipientId()));
        }
    }

    @Override
    public IdentHashesDeltaResult getIdentHashesDelta(DateTime since, int max) {
        // Honours max and hashes with the latest PadLine.
        return delta(since, max, PadLine.latest());
    }

    @Override
    public IdentHashesDeltaResult getIdentHashesDeltaByVersion(DateTime since, int version, String padLineLevel) {
        // Passes 0 as max, which delta treats as no limit, and hashes with the PadLine of the
        // given version.
        return delta(since, 0, PadLine.of(version));
    }

    @Override
    public Map<String, String> getIdentHashCgmIdMap() {
        // Keyed by identHash; when two owners produce the same hash, the first pair in stream
        // order is kept, and toMap does not throw.
        return identHashes(rightsToCaller(), PadLine.latest())
                .collect(Collectors.toMap(IdentHashCgmUidPair::getIdentHash, IdentHashCgmUidPair::getCgmUid, (first, second) -> first));
    }

    @Override
    public List<IdentHashCgmUidPair> getCgmUidsByIdentHashes(Collection<String> identHashes) {
        // Builds every pair visible to the caller before filtering by hash, so the work grows with
        // the caller's rights and not with the number of hashes asked for.
        return identHashes(rightsToCaller(), PadLine.latest()).filter(pair -> identHashes.contains(pair.getIdentHash())).collect(Collectors.toList());
    }

    @Override
    public List<IdentHashCgmUidPair> getIdentHashByCgmUids(Set<String> cgmUids, String version) {
        // A null version means the latest PadLine; any other value must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        PadLine padLine = version == null ? PadLine.latest() : PadLine.of(Integer.parseInt(version));
        // The cgmUids are compared with owner ids, because identHashes sets cgmUid to the owner
        // id.
        return identHashes(rightsToCaller().filter(right -> cgmUids.contains(right.getOwnerId())), padLine).collect(Collectors.toList());
    }

    @Override
    public void issueAccessRights(Collection<AccessRight> rights) {
        // Each AccessRight becomes a fresh ACCESS right without an id. addAccessControlRights
        // therefore gives it a new id, turns a null owner into the caller, and replaces any
        // existing ACCESS right for the same pair.
        addAccessControlRights(rights.stream().map(accessRight -> {
            AccessControlRight right = new AccessControlRight();
            right.setType(AccessControlType.ACCESS);
            right.setOwnerId(accessRight.getOwnerId());
            right.setRecipientId(accessRight.getRecipientId());
            return right;
        }).collect(Collectors.toList()));
    }

    @Override
    public Map<String, Boolean> insertAllowed(Collection<String> ownerIds) {
        // distinct() keeps toMap from throwing on a repeated owner id; for example ["a", "a", "b"]
        // gives two keys. Each value says whether that owner granted INSERT to the caller, because
        // the null recipient defaults to the caller.
        return ownerIds.stream().distinct().collect(Collectors.toMap(Function.identity(), ownerId -> hasAccessControlRight(AccessControlType.INSERT, ownerId, null)));
    }

    /**
     * Identity used by add, revoke and hasAccessControlRight: the same enum constant, owner and
     * recipient. Ids, dates and every other field are ignored.
     */
    private static boolean sameRight(AccessControlRight right, AccessControlType type, String ownerId, String recipientId) {
        return right.getType() == type && right.getOwnerId().equals(ownerId) && right.getRecipientId().equals(recipientId);
    }

    private Stream<AccessControlRight> ofOwners(AccessControlType type, Collection<String> ownerIds) {
        // An empty owner collection yields an empty stream.
        return store.getAccessControlRights().stream().filter(right -> right.getType() == type && ownerIds.contains(right.getOwnerId()));
    }

    private List<String> consentPdfLinks(Predicate<AccessControlRight> filter) {
        // Rights without a document are dropped before the caller's filter runs. Each link is the
        // content.url setting, then "consent/", then the document id, joined with no separator
        // added, so content.url must end with its own slash.
        return store.getAccessControlRights().stream().filter(right -> right.getConsentDocumentId() != null).filter(filter)
                .map(right -> store.setting("content.url") + "consent/" + right.getConsentDocumentId()).collect(Collectors.toList());
    }

    private Stream<AccessControlRight> rightsToCaller() {
        // Start of every ident-hash query: all rights granted to the calling principal, with
        // ACCESS and INSERT both counted.
        return store.getAccessControlRights().stream().filter(right -> right.getRecipientId().equals(caller()));
    }

    private Stream<IdentHashCgmUidPair> identHashes(Stream<AccessControlRight> rights, PadLine padLine) {
        // Each owner is taken once, and the insured-person map is scanned for that owner's first
        // record that has a Person. Because of limit(1), an owner with several records yields one
        // pair and an owner with none yields nothing, so the pair count can be lower than the
        // rights count.
        return rights.map(AccessControlRight::getOwnerId).distinct().flatMap(ownerId -> store.getInsuredPersons().values().stream()
                .filter(person -> ownerId.equals(person.getOwnerId()) && person.getPerson() != null).limit(1).map(person -> {
                    IdentHashCgmUidPair pair = new IdentHashCgmUidPair();
                    pair.setIdentHash(padLine.identHash(person.getPerson(), null));
                    // cgmUid is the owner id itself; no separate mapping is looked up.
                    pair.setCgmUid(ownerId);
                    return pair;
                }));
    }

    private IdentHashesDeltaResult delta(DateTime since, int max, PadLine padLine) {
        // Keeps rights created strictly after since (a null since keeps all of them), sorted
        // oldest first, and at most max of them when max is positive.
        List<AccessControlRight> rights = rightsToCaller().filter(right -> since == null || right.getCreatedAt().isAfter(since))
                .sorted(Comparator.comparing(AccessControlRight::getCreatedAt)).limit(max > 0 ? max : Long.MAX_VALUE).collect(Collectors.toList());
        IdentHashesDeltaResult result = new IdentHashesDeltaResult();
        result.setPairs(identHashes(rights.stream(), padLine).collect(Collectors.toList()));
        // until is the last right's createdAt, or since unchanged when nothing is newer, so
        // passing until back as since continues from there. Example: with max 2 and rights at t1,
        // t2 and t3 after since, this call covers t1 and t2 and returns until t2, and the next
        // call picks up t3.
        result.setUntil(rights.isEmpty() ? since : rights.get(rights.size() - 1).getCreatedAt());
        return result;
    }
}
