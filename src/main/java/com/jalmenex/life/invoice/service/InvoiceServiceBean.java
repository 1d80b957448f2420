/*
 * Implements the invoice service over the maps of the shared InvoiceStore: invoices, submissions,
 * attachments, receipts, accounting statements and key pairs, each keyed by id. Creation methods
 * assign random UUID ids and timestamps and turn a missing owner into the caller. Most updates
 * fetch the stored object through found-based getters, which throw IllegalArgumentException for
 * unknown ids, and change it in place. Invoices are linked to submissions only through each
 * submission's invoiceIds list, walked by invoicesOfSubmissions. Listings share page for
 * newest-first ordering and ListPage paging. createInvoice consults AccessControlService, and
 * createSubmission removes rights through RightService.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.api.InvoiceService;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccountingStatementEncrypted;
import com.jalmenex.life.invoice.dto.AccountingStatementFilter;
import com.jalmenex.life.invoice.dto.InvoiceAttachment;
import com.jalmenex.life.invoice.dto.InvoiceCreatedReceipt;
import com.jalmenex.life.invoice.dto.InvoiceEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceFilter;
import com.jalmenex.life.invoice.dto.InvoiceReceiptEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceStatus;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.invoice.dto.SubmissionEncrypted;
import com.jalmenex.life.invoice.dto.SubmissionFilter;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.ejb.EJBAccessException;
import javax.ejb.Stateless;

import lombok.SneakyThrows;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

@Stateless
public class InvoiceServiceBean extends AbstractServiceBean implements InvoiceService {

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private RightService rightService;

    @Override
    public String getVersion() {
        return store.setting("version");
    }

    @Override
    public List<InvoiceEncrypted> getInvoicesByOwner(String ownerId, String assignee, Boolean assigned, ListPage listPage) {
        // The owner defaults to the caller and archived invoices are always left out. A null
        // assignee or assigned turns that filter off.
        String owner = orCaller(ownerId);
        return page(store.getInvoices().values().stream().filter(invoice -> owner.equals(invoice.getOwnerId()) && !invoice.isArchived())
                .filter(invoice -> assignee == null || assignee.equals(invoice.getAssignee()))
                .filter(invoice -> assigned == null || assigned == invoice.isAssigned()), InvoiceEncrypted::getCreatedAt, listPage);
    }

    @Override
    public List<InvoiceEncrypted> findInvoicesByFilter(InvoiceFilter filter, ListPage page) {
        // Unlike getInvoicesByOwner, archived must equal the filter's flag, so one call returns
        // either archived or live invoices, never both. A null ownerId, status, from or to matches
        // anything, and ownerId is not defaulted to the caller.
        return page(store.getInvoices().values().stream()
                .filter(invoice -> matches(filter.getOwnerId(), invoice.getOwnerId()) && matches(filter.getStatus(), invoice.getStatus()))
                .filter(invoice -> invoice.isArchived() == filter.isArchived() && within(invoice.getCreatedAt(), filter.getFrom(), filter.getTo())),
                InvoiceEncrypted::getCreatedAt, page);
    }

    @Override
    public InvoiceEncrypted getInvoiceById(String invoiceId) {
        return found(store.getInvoices(), invoiceId);
    }

    @Override
    public Collection<InvoiceEncrypted> findInvoiceByIds(Collection<String> invoiceIds) {
        // Unknown ids are dropped without an error, and the result keeps the order of the given
        // ids.
        return invoiceIds.stream().map(store.getInvoices()::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public InvoiceEncrypted findInvoiceByExternalId(String externalId) {
        // Returns the first existing invoice of a submission with that external id, in map
        // iteration order, or null when there is none.
        return invoicesOfSubmissions(submission -> externalId.equals(submission.getExternalId())).findFirst().orElse(null);
    }

    @Override
    public InvoiceEncrypted uploadInvoice(InvoiceEncrypted invoice, List<InvoiceAttachment> attachments) {
        // Creates with a null contextId and then reads the stored invoice back, so the result has
        // id, status and attachment ids filled in.
        return getInvoiceById(createInvoice(invoice, attachments, null).getInvoiceId());
    }

    @Override
    public InvoiceCreatedReceipt createInvoice(InvoiceEncrypted invoice, List<InvoiceAttachment> attachments, String contextId) {
        invoice.setOwnerId(orCaller(invoice.getOwnerId()));
        // Creating for anyone other than the caller needs an INSERT right from that owner to the
        // caller, because the null recipient defaults to the caller. The check runs before the
        // invoice is stored.
        if (!invoice.getOwnerId().equals(caller()) && !accessControlService.hasAccessControlRight(AccessControlType.INSERT, invoice.getOwnerId(), null)) {
            throw new EJBAccessException("No insert right from " + invoice.getOwnerId());
        }
        // Id, creator, status and creation time are always overwritten, whatever the caller sent.
        invoice.setId(newId());
        invoice.setCreatorId(caller());
        invoice.setStatus(InvoiceStatus.CREATED);
        invoice.setCreatedAt(DateTime.now());
        // Attachment ids already on the invoice are kept, and the ids of the new attachments are
        // appended.
        invoice.setAttachmentIds(attach(invoice.getAttachmentIds(), attachments));
        store.getInvoices().put(invoice.getId(), invoice);
        return receipt(invoice);
    }

    @Override
    public InvoiceEncrypted updateInvoice(InvoiceEncrypted invoice, List<InvoiceAttachment> attachments) {
        // Called only as a check: an unknown id throws before anything is stored. After that, the
        // passed object replaces the stored one whole, so status, owner and all other fields come
        // from the caller.
        getInvoiceById(invoice.getId());
        invoice.setAttachmentIds(attach(invoice.getAttachmentIds(), attachments));
        store.getInvoices().put(invoice.getId(), invoice);
        return invoice;
    }

    @Override
    public InvoiceEncrypted updateInvoiceDueOn(InvoiceEncrypted invoice) {
        // The due date is the next weekday after today. It starts at tomorrow and steps forward
        // while the day number is above FRIDAY (Joda numbers Monday as 1 and Sunday as 7).
        // Example: on a Friday, tomorrow is Saturday (6), then Sunday (7), so it lands on Monday.
        LocalDate dueOn = LocalDate.now().plusDays(1);
        while (dueOn.getDayOfWeek() > DateTimeConstants.FRIDAY) {
            dueOn = dueOn.plusDays(1);
        }
        // Only the id of the passed invoice is used; the stored invoice is the one changed and
        // returned.
        InvoiceEncrypted stored = getInvoiceById(invoice.getId());
        stored.setDueOn(dueOn);
        return stored;
    }

    @Override
    public KeyContainer fillPrivateDataKeyContainer(String ownerId) {
        // The owner is its own holder, so the public key returned is the owner's own.
        return keyContainer(ownerId, ownerId);
    }

    @Override
    public KeyContainer fillKeyContainer(String recipientId, String ownerId, String appName) {
        // The holder is the recipient and a null owner means the caller, so the public key
        // returned is the recipient's.
        return keyContainer(recipientId, orCaller(ownerId));
    }

    @Override
    public String createSubmission(SubmissionEncrypted submission, Collection<Right> rights) {
        // Only id, owner and createdAt are set; status, viewedAt and archived stay as sent.
        submission.setId(newId());
        submission.setOwnerId(orCaller(submission.getOwnerId()));
        submission.setCreatedAt(DateTime.now());
        store.getSubmissions().put(submission.getId(), submission);
        // The id is fresh, so only the submission just stored equals itself here, and this walks
        // its own invoiceIds. Each listed invoice that exists becomes SUBMITTED and points back to
        // this submission.
        invoicesOfSubmissions(submission::equals).forEach(invoice -> {
            invoice.setStatus(InvoiceStatus.SUBMITTED);
            invoice.setSubmissionId(submission.getId());
        });
        // Runs after the submission is stored. A null owner on a right is read as the caller, and
        // an empty collection removes nothing.
        for (Right right : rights) {
            rightService.removeRight(orCaller(right.getOwnerId()), right.getRecipientId());
        }
        return submission.getId();
    }

    @Override
    public void resendSubmission(String submissionId, String contextId) {
        // Resending sets status to the SUBMITTED name and clears viewedAt, so the submission
        // counts as unviewed again.
        SubmissionEncrypted submission = found(store.getSubmissions(), submissionId);
        submission.setStatus(InvoiceStatus.SUBMITTED.name());
        submission.setViewedAt(null);
    }

    @Override
    public void setSubmissionStatus(String submissionId, String status) {
        // Any string is accepted as status, unlike setInvoicesStatus, which requires an
        // InvoiceStatus name.
        found(store.getSubmissions(), submissionId).setStatus(status);
    }

    @Override
    public List<String> setInvoicesStatus(List<String> invoiceIds, String status) {
        // valueOf runs before the loop, so an unknown status name throws IllegalArgumentException
        // and no invoice changes.
        InvoiceStatus invoiceStatus = InvoiceStatus.valueOf(status);
        // Ids without a stored invoice are returned rather than thrown; for example, ids [a, x]
        // with only a stored return [x].
        List<String> notUpdated = new ArrayList<>();
        for (String invoiceId : invoiceIds) {
            InvoiceEncrypted invoice = store.getInvoices().get(invoiceId);
            if (invoice == null) {
                notUpdated.add(invoiceId);
            } else {
                invoice.setStatus(invoiceStatus);
            }
        }
        return notUpdated;
    }

    @Override
    public void updateOrCreateInvoiceReceipts(List<InvoiceReceiptEncrypted> receipts) {
        receipts.forEach(receipt -> {
            // The owner is always forced to the caller here, unlike createInvoiceReceipt. A set id
            // overwrites the stored receipt, and a null id creates a new one.
            receipt.setOwnerId(caller());
            storeReceipt(receipt);
        });
    }

    @Override
    public Collection<InvoiceReceiptEncrypted> findInvoiceReceiptsByInvoice(Collection<String> invoiceIds) {
        return store.getInvoiceReceipts().values().stream().filter(receipt -> invoiceIds.contains(receipt.getInvoiceId())).collect(Collectors.toList());
    }

    @Override
    public List<InvoiceReceiptEncrypted> findInvoiceReceipts(List<String> invoiceIds, List<String> ownerIds, List<String> recipientIds) {
        // All three lists must contain the receipt's value, so an empty list in any position
        // yields no results.
        return store.getInvoiceReceipts().values().stream().filter(receipt -> invoiceIds.contains(receipt.getInvoiceId())
                && ownerIds.contains(receipt.getOwnerId()) && recipientIds.contains(receipt.getRecipientId())).collect(Collectors.toList());
    }

    @Override
    public InvoiceReceiptEncrypted getInvoiceReceiptById(String invoiceReceiptId) {
        return found(store.getInvoiceReceipts(), invoiceReceiptId);
    }

    @Override
    public InvoiceReceiptEncrypted createInvoiceReceipt(InvoiceReceiptEncrypted invoiceReceiptToCreate) {
        // Clearing the id makes storeReceipt assign a fresh one every time, so this never
        // overwrites an existing receipt.
        invoiceReceiptToCreate.setId(null);
        invoiceReceiptToCreate.setOwnerId(orCaller(invoiceReceiptToCreate.getOwnerId()));
        return storeReceipt(invoiceReceiptToCreate);
    }

    @Override
    public InvoiceReceiptEncrypted updateInvoiceReceipt(InvoiceReceiptEncrypted invoiceReceiptToUpdate) {
        // Acts as an existence check: an unknown id throws, otherwise the passed receipt replaces
        // the stored one under its id.
        getInvoiceReceiptById(invoiceReceiptToUpdate.getId());
        return storeReceipt(invoiceReceiptToUpdate);
    }

    @Override
    public void deleteInvoiceReceipt(String invoiceReceiptId) {
        // Removing an unknown id does nothing rather than fail.
        store.getInvoiceReceipts().remove(invoiceReceiptId);
    }

    @Override
    public AccountingStatementEncrypted createAccountingStatement(AccountingStatementEncrypted accountingStatement,
            Collection<InvoiceAttachment> statementAttachments) {
        // Id, sender and createdAt are set here; storing and attachments are left to the update
        // path.
        accountingStatement.setId(newId());
        accountingStatement.setSenderId(caller());
        accountingStatement.setCreatedAt(DateTime.now());
        return updateAccountingStatement(accountingStatement, statementAttachments);
    }

    @Override
    public AccountingStatementEncrypted updateAccountingStatement(AccountingStatementEncrypted accountingStatement,
            Collection<InvoiceAttachment> statementAttachments) {
        // Stores under the statement's own id with no existence check, so an update with an
        // unknown id creates a new entry.
        accountingStatement.setAttachmentIds(attach(accountingStatement.getAttachmentIds(), statementAttachments));
        store.getAccountingStatements().put(accountingStatement.getId(), accountingStatement);
        return accountingStatement;
    }

    @Override
    public Long countUnviewedAccountingStatements(String ownerId) {
        String receiver = orCaller(ownerId);
        // Counts statements received by the owner (the caller when null) that have never been
        // viewed.
        return store.getAccountingStatements().values().stream()
                .filter(statement -> receiver.equals(statement.getReceiverId()) && statement.getViewedAt() == null).count();
    }

    @Override
    public Collection<SubmissionEncrypted> findSubmissionsByIds(Collection<String> submissionIds) {
        // Unknown ids are dropped, and the result keeps the order of the given ids.
        return submissionIds.stream().map(store.getSubmissions()::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public Collection<SubmissionEncrypted> getSubmissionsByOwner(String ownerId, ListPage listPage) {
        // Archived submissions are left out; the result is newest first and paged by listPage.
        return page(store.getSubmissions().values().stream().filter(submission -> ownerId.equals(submission.getOwnerId()) && !submission.isArchived()),
                SubmissionEncrypted::getCreatedAt, listPage);
    }

    @Override
    public List<SubmissionEncrypted> getSubmissionsByFilter(SubmissionFilter filter) {
        // No ListPage is passed, so page returns every match, newest first.
        return page(store.getSubmissions().values().stream()
                .filter(submission -> matches(filter.getOwnerId(), submission.getOwnerId()) && matches(filter.getRecipientId(), submission.getRecipientId()))
                .filter(submission -> matches(filter.getStatus(), submission.getStatus())
                        && within(submission.getCreatedAt(), filter.getFrom(), filter.getTo())), SubmissionEncrypted::getCreatedAt, null);
    }

    @Override
    @SneakyThrows
    public List<SubmissionEncrypted> getSlimSubmissionsByFilter(SubmissionFilter filter, Collection<String> fields) {
        // Each result is a new copy that holds only the selected fields. id is always copied and
        // data never is, and a null fields list copies everything else.
        List<SubmissionEncrypted> slim = new ArrayList<>();
        for (SubmissionEncrypted submission : getSubmissionsByFilter(filter)) {
            SubmissionEncrypted copy = new SubmissionEncrypted();
            // Walks only the fields declared on SubmissionEncrypted itself, so requested names
            // must match its Java field names; unknown names are ignored.
            for (Field field : SubmissionEncrypted.class.getDeclaredFields()) {
                if (!field.getName().equals("data") && (fields == null || fields.contains(field.getName()) || field.getName().equals("id"))) {
                    // Needed because the Lombok fields are private; reflection errors escape
                    // unchecked through SneakyThrows.
                    field.setAccessible(true);
                    field.set(copy, field.get(submission));
                }
            }
            slim.add(copy);
        }
        return slim;
    }

    @Override
    public Collection<AccountingStatementEncrypted> getAccountingStatements(String receiver, LocalDate fromTime, LocalDate toTime,
            ListPage listPage, Boolean untracked, String contextId) {
        String receiverId = orCaller(receiver);
        // Date bounds cover whole days in the default time zone. fromTime starts at its midnight,
        // and toTime ends one millisecond before the next midnight, so statements created at any
        // time on the toTime day are included. With untracked TRUE, only unviewed statements
        // remain.
        return page(store.getAccountingStatements().values().stream().filter(statement -> receiverId.equals(statement.getReceiverId()))
                .filter(statement -> within(statement.getCreatedAt(), fromTime == null ? null : fromTime.toDateTimeAtStartOfDay(),
                        toTime == null ? null : toTime.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1)))
                .filter(statement -> !Boolean.TRUE.equals(untracked) || statement.getViewedAt() == null), AccountingStatementEncrypted::getCreatedAt, listPage);
    }

    @Override
    public AccountingStatementEncrypted getAccountingStatementById(String statementId) {
        return found(store.getAccountingStatements(), statementId);
    }

    @Override
    public Collection<AccountingStatementEncrypted> getAccountingStatementsByFilter(AccountingStatementFilter filter, ListPage listPage) {
        // viewed TRUE keeps statements that have a viewedAt, FALSE keeps those without one, and
        // null ignores viewing.
        return page(store.getAccountingStatements().values().stream()
                .filter(statement -> matches(filter.getReceiverId(), statement.getReceiverId()) && matches(filter.getSenderId(), statement.getSenderId()))
                .filter(statement -> matches(filter.getSubmissionId(), statement.getSubmissionId()))
                .filter(statement -> filter.getViewed() == null || filter.getViewed() == (statement.getViewedAt() != null)),
                AccountingStatementEncrypted::getCreatedAt, listPage);
    }

    @Override
    public List<InvoiceEncrypted> updateInvoices(List<InvoiceEncrypted> invoices, List<String> invoiceIds) {
        // A null invoiceIds list updates every passed invoice; otherwise only invoices whose id is
        // listed are updated. Only filingFolder and assigned are copied. An unknown id throws, and
        // invoices earlier in the stream stay changed.
        return invoices.stream().filter(invoice -> invoiceIds == null || invoiceIds.contains(invoice.getId())).map(invoice -> {
            InvoiceEncrypted stored = getInvoiceById(invoice.getId());
            stored.setFilingFolder(invoice.getFilingFolder());
            stored.setAssigned(invoice.isAssigned());
            return stored;
        }).collect(Collectors.toList());
    }

    @Override
    public void deleteInvoices(Collection<String> submissionIds, Collection<String> externalIds) {
        // Collecting first means no removal runs while the submissions' invoice lists are being
        // walked. Invoices leave the invoice map only, and the submissions still list their ids.
        invoicesOfSubmissions(submission -> submissionIds.contains(submission.getId()) || externalIds.contains(submission.getExternalId()))
                .collect(Collectors.toList()).forEach(invoice -> store.getInvoices().remove(invoice.getId()));
    }

    @Override
    public void setSubmissionsViewedTime(List<String> submissionIds) {
        // An unknown id throws, and the submissions before it in the list keep their new viewedAt.
        submissionIds.forEach(submissionId -> found(store.getSubmissions(), submissionId).setViewedAt(DateTime.now()));
    }

    @Override
    public void setInvoiceViewed(String invoiceId) {
        getInvoiceById(invoiceId).setViewedAt(DateTime.now());
    }

    @Override
    public String getInsuranceGatewayVersion(String insuranceId) {
        // A null insuranceId falls back to the insurance.default setting. The version comes from
        // insurance.<id>.gateway.version, so id abc reads insurance.abc.gateway.version, and a
        // missing entry throws.
        String insurance = insuranceId == null ? store.setting("insurance.default") : insuranceId;
        String version = store.setting("insurance." + insurance + ".gateway.version");
        if (version == null) {
            throw new IllegalArgumentException("Unknown insurance " + insurance);
        }
        return version;
    }

    @Override
    public void setAccountingStatementViewedTime(Collection<String> statementIds) {
        statementIds.forEach(statementId -> getAccountingStatementById(statementId).setViewedAt(DateTime.now()));
    }

    @Override
    public void cancelInvoiceByExternalIds(Collection<String> externalIds) {
        // Cancels every existing invoice listed by a submission with a given external id; the
        // submissions' own status is left alone.
        invoicesOfSubmissions(submission -> externalIds.contains(submission.getExternalId())).forEach(invoice -> invoice.setStatus(InvoiceStatus.CANCELLED));
    }

    @Override
    public InvoiceCreatedReceipt changeInvoiceOwner(InvoiceEncrypted invoice, Right originalRight) {
        // Only the owner changes, so the receipt repeats the invoice's original createdAt.
        InvoiceEncrypted stored = getInvoiceById(invoice.getId());
        stored.setOwnerId(invoice.getOwnerId());
        return receipt(stored);
    }

    @Override
    public void setInvoiceArchived(Collection<String> invoiceIds, boolean archived) {
        invoiceIds.forEach(invoiceId -> getInvoiceById(invoiceId).setArchived(archived));
    }

    @Override
    public void setAccountingStatementArchived(Collection<String> statementIds, boolean archived) {
        statementIds.forEach(statementId -> getAccountingStatementById(statementId).setArchived(archived));
    }

    @Override
    public DateTime getServerTime() {
        return DateTime.now();
    }

    @Override
    public Collection<String> findStaticContentUrls(String appName, Collection<String> attachmentIds) {
        return attachmentIds.stream().filter(store.getAttachments()::containsKey)
                .map(attachmentId -> store.setting("content.url") + appName + "/" + attachmentId).collect(Collectors.toList());
    }

    @Override
    public void updateInvoiceOwnerKeys(Map<String, byte[]> ownerKeys) {
        // An unknown invoice id throws, and the entries handled before it keep their new key.
        ownerKeys.forEach((invoiceId, ownerKey) -> getInvoiceById(invoiceId).setOwnerKey(ownerKey));
    }

    @Override
    public void updateInvoiceStatus(String invoiceId, InvoiceStatus sourceStatus, InvoiceStatus targetStatus) {
        InvoiceEncrypted invoice = getInvoiceById(invoiceId);
        // A null sourceStatus forces the change. Otherwise this is a compare-and-set that does
        // nothing, without an error, when the current status differs.
        if (sourceStatus == null || sourceStatus == invoice.getStatus()) {
            invoice.setStatus(targetStatus);
        }
    }

    @Override
    public void updateInvoiceAttributes(InvoiceEncrypted invoice) {
        // Copies only assignee, assigned, filingFolder and dueOn; every other field of the passed
        // invoice is ignored.
        InvoiceEncrypted stored = getInvoiceById(invoice.getId());
        stored.setAssignee(invoice.getAssignee());
        stored.setAssigned(invoice.isAssigned());
        stored.setFilingFolder(invoice.getFilingFolder());
        stored.setDueOn(invoice.getDueOn());
    }

    private Stream<InvoiceEncrypted> invoicesOfSubmissions(Predicate<SubmissionEncrypted> filter) {
        // Submissions without an invoice list are skipped and ids without a stored invoice are
        // dropped. An invoice listed by two matching submissions appears twice.
        return store.getSubmissions().values().stream().filter(filter).filter(submission -> submission.getInvoiceIds() != null)
                .flatMap(submission -> submission.getInvoiceIds().stream()).map(store.getInvoices()::get).filter(Objects::nonNull);
    }

    private List<String> attach(List<String> attachmentIds, Collection<InvoiceAttachment> attachments) {
        // Works on a new list, so the caller's list is left as it was, and with null or empty
        // attachments the existing ids come back unchanged. An attachment keeps its id if it has
        // one, else gets a UUID, and is put into the store, overwriting any attachment with that
        // id.
        List<String> ids = attachmentIds == null ? new ArrayList<>() : new ArrayList<>(attachmentIds);
        if (attachments != null) {
            for (InvoiceAttachment attachment : attachments) {
                attachment.setId(attachment.getId() == null ? newId() : attachment.getId());
                store.getAttachments().put(attachment.getId(), attachment);
                ids.add(attachment.getId());
            }
        }
        return ids;
    }

    private InvoiceReceiptEncrypted storeReceipt(InvoiceReceiptEncrypted receipt) {
        // A null id means create; a set id overwrites whatever receipt the map holds under it.
        receipt.setId(receipt.getId() == null ? newId() : receipt.getId());
        store.getInvoiceReceipts().put(receipt.getId(), receipt);
        return receipt;
    }

    private KeyContainer keyContainer(String holderId, String ownerId) {
        KeyContainer container = new KeyContainer();
        container.setHolderId(holderId);
        container.setOwnerId(ownerId);
        // One RSA key pair per holder, made on first use by computeIfAbsent and reused afterwards;
        // only the encoded public half is handed out.
        container.setPublicKey(store.getKeyPairs().computeIfAbsent(holderId, InvoiceServiceBean::newKeyPair).getPublic().getEncoded());
        return container;
    }

    @SneakyThrows
    private static KeyPair newKeyPair(String holderId) {
        // No initialize call is made, so the provider's default RSA key size applies;
        // NoSuchAlgorithmException escapes unchecked.
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private static InvoiceCreatedReceipt receipt(InvoiceEncrypted invoice) {
        InvoiceCreatedReceipt receipt = new InvoiceCreatedReceipt();
        receipt.setInvoiceId(invoice.getId());
        receipt.setCreatedAt(invoice.getCreatedAt());
        return receipt;
    }

    private static boolean matches(Object wanted, Object value) {
        // A null criterion matches any value, including null.
        return wanted == null || wanted.equals(value);
    }

    private static boolean within(DateTime time, DateTime from, DateTime to) {
        // Both bounds are optional and inclusive, so a time equal to from or to passes.
        return (from == null || !time.isBefore(from)) && (to == null || !time.isAfter(to));
    }

    private static <T> List<T> page(Stream<T> entries, Function<T, DateTime> createdAt, ListPage page) {
        // Sorts newest first by the given timestamp, and a null page returns everything. Otherwise
        // it skips first entries and keeps max of them, where max of 0 or less means no limit.
        // Example: first 20 and max 10 give the 21st to 30th most recent entries.
        Stream<T> sorted = entries.sorted(Comparator.comparing(createdAt).reversed());
        if (page != null) {
            sorted = sorted.skip(page.getFirst()).limit(page.getMax() > 0 ? page.getMax() : Long.MAX_VALUE);
        }
        return sorted.collect(Collectors.toList());
    }
}
