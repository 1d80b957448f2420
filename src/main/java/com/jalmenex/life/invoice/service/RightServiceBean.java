/*
 * Keeps plain owner-to-recipient rights in the store's rights collection and reports them,
 * together with INSERT access-control rights, as granted rights. Adding a right first removes any
 * right for the same owner and recipient, so within this bean each pair holds one right. A right
 * takes effect from its validFrom, or at once when that is null. The removal methods act on rights
 * owned by caller() toward a given recipient.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.Right;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;

import org.joda.time.DateTime;

@Stateless
public class RightServiceBean extends AbstractServiceBean implements RightService {

    @Override
    public void addRights(Collection<Right> rights) {
        for (Right right : rights) {
            // The owner goes through orCaller, and createdAt is always overwritten with the
            // present instant.
            right.setOwnerId(orCaller(right.getOwnerId()));
            right.setCreatedAt(DateTime.now());
            // Removing before adding keeps one right per pair. If the same pair appears twice in
            // one call, the later right wins.
            removeRight(right.getOwnerId(), right.getRecipientId());
            store.getRights().add(right);
        }
    }

    @Override
    public void removeRight(String ownerId, String recipientId) {
        store.getRights().removeIf(right -> right.getOwnerId().equals(ownerId) && right.getRecipientId().equals(recipientId));
    }

    @Override
    public boolean hasRight(String ownerId, String recipientId) {
        Right right = findRight(ownerId, recipientId);
        // A right with validFrom in the future does not count yet, so a right valid from tomorrow
        // gives false today.
        return right != null && (right.getValidFrom() == null || !right.getValidFrom().isAfterNow());
    }

    @Override
    public Map<String, Boolean> checkRightsForRecipient(String recipientId, Collection<String> ownerIds) {
        // distinct() is needed because toMap throws on duplicate keys.
        return ownerIds.stream().distinct().collect(Collectors.toMap(Function.identity(), ownerId -> hasRight(ownerId, recipientId)));
    }

    @Override
    public Right findRight(String ownerId, String recipientId) {
        // Returns null, not an exception, when no right matches.
        return store.getRights().stream().filter(right -> right.getOwnerId().equals(ownerId) && right.getRecipientId().equals(recipientId))
                .findFirst().orElse(null);
    }

    @Override
    public Collection<GrantedRight> getGrantedRightsByOwner(String recipientId) {
        // Only rights owned by the caller are listed; a null recipient id means any recipient. The
        // insert flag is always false here.
        return store.getRights().stream().filter(right -> right.getOwnerId().equals(caller()))
                .filter(right -> recipientId == null || recipientId.equals(right.getRecipientId()))
                .map(right -> granted(right.getOwnerId(), right.getRecipientId(), false, right.getCreatedAt())).collect(Collectors.toList());
    }

    @Override
    public Collection<GrantedRight> getGrantedRightsByRecipient(String recipientId) {
        // Plain rights come out with the insert flag false and INSERT access-control rights with
        // it true, in one list for this recipient.
        String recipient = orCaller(recipientId);
        return Stream.concat(
                store.getRights().stream().filter(right -> right.getRecipientId().equals(recipient))
                        .map(right -> granted(right.getOwnerId(), recipient, false, right.getCreatedAt())),
                store.getAccessControlRights().stream().filter(right -> right.getType() == AccessControlType.INSERT && right.getRecipientId().equals(recipient))
                        .map(right -> granted(right.getOwnerId(), recipient, true, right.getCreatedAt()))).collect(Collectors.toList());
    }

    @Override
    public void removeGrantedRightsByRecipient(String recipientId) {
        // After plain and INSERT rights go, every remaining access-control right of any type from
        // the caller to this recipient is removed as well.
        removeInvoiceRightsByRecipient(recipientId);
        store.getAccessControlRights().removeIf(right -> right.getOwnerId().equals(caller()) && right.getRecipientId().equals(recipientId));
    }

    @Override
    public void removeInvoiceRightsByRecipient(String recipientId) {
        // Only plain and INSERT rights go; access-control rights of other types, such as ACCESS,
        // stay.
        removeRight(caller(), recipientId);
        store.getAccessControlRights().removeIf(right -> right.getType() == AccessControlType.INSERT && right.getOwnerId().equals(caller())
                && right.getRecipientId().equals(recipientId));
    }

    @Override
    public void issueRightsOnInvoiceSubmission(Collection<Right> rights) {
        addRights(rights);
    }

    @Override
    public Collection<Right> getRightsForRecipient(String recipientId, DateTime createdAt) {
        // Only rights created strictly after createdAt count, so one created at exactly that
        // instant is left out.
        return store.getRights().stream().filter(right -> right.getRecipientId().equals(recipientId) && right.getCreatedAt().isAfter(createdAt))
                .collect(Collectors.toList());
    }

    private static GrantedRight granted(String ownerId, String recipientId, boolean insertRight, DateTime createdAt) {
        GrantedRight granted = new GrantedRight();
        granted.setOwnerId(ownerId);
        granted.setRecipientId(recipientId);
        granted.setInsertRight(insertRight);
        granted.setCreatedAt(createdAt);
        return granted;
    }
}
