/*
 * Handles insert rights as access-control rights of type INSERT and hands storage and lookups to
 * the access control service.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.api.InsertRightService;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.InsertRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class InsertRightServiceBean extends AbstractServiceBean implements InsertRightService {

    @EJB
    private AccessControlService accessControlService;

    @Override
    public void addInsertRights(Collection<InsertRight> insertRights) {
        // Each right is forced to INSERT here, so callers need not set the type, and a new list of
        // the same rights is passed on.
        insertRights.forEach(right -> right.setType(AccessControlType.INSERT));
        accessControlService.addAccessControlRights(new ArrayList<>(insertRights));
    }

    @Override
    public void updateInsertRights(Collection<InsertRight> insertRights) {
        for (InsertRight right : insertRights) {
            // For each stored right of this recipient whose owner matches the owner given by
            // orCaller, the stored answer time is copied onto the incoming right, so sending it
            // again keeps an earlier answer.
            accessControlService.getInsertRights(right.getRecipientId()).stream().filter(stored -> stored.getOwnerId().equals(orCaller(right.getOwnerId())))
                    .forEach(stored -> right.setAnsweredOn(stored.getAnsweredOn()));
        }
        addInsertRights(insertRights);
    }

    @Override
    public boolean hasInsertRight(String owner, String recipient) {
        return accessControlService.hasAccessControlRight(AccessControlType.INSERT, owner, recipient);
    }

    @Override
    public Collection<InsertRight> getInsertRightsByRecipient(String recipientId) {
        // Only rights with no answer time are returned; answered ones are left out.
        return accessControlService.getInsertRights(recipientId).stream().filter(right -> right.getAnsweredOn() == null).collect(Collectors.toList());
    }
}
