package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.common.security.annotations.RequiresAny;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Remote
@RequiresAny("invoice")
public interface InvoiceService {

    /**
     * @return the implementation API version.
     */
    @NonXA
    @Nonnull
    String getVersion();

    /**
     * Gets a list of decrypted invoices for a given ownerId and a given recipientId ordered by creationDate descending.
     *
     * @param ownerId the ownerId of the invoices to get or {@code null} for {@code this.principal}
     * @param assignee the assignee  of the invoices to get or {@code null} for all assignees
     * @param assigned {@code true}, if the invoice have to be assigned, {@code false}, if they must not be assigned or {@code null} for both
     * @param listPage the pager
     *
     * @return the List of invoices, archived invoices are ignored
     */
    @NonXA
    @Nonnull
    List<InvoiceEncrypted> getInvoicesByOwner(@Nullable String ownerId, @Nullable String assignee, @Nullable Boolean assigned, @Nullable ListPage listPage);

    /**
     * Searches for invoices based on the given {@link InvoiceFilter}.
     *
     * @param filter the invoice filter
     * @param page the pager
     * @return the list of invoices
     */
    @NonXA
    @Nonnull
    List<InvoiceEncrypted> findInvoicesByFilter(@Nonnull InvoiceFilter filter, @Nullable ListPage page);

    /**
     * Gets an invoice for a given invoice record id. Invoice receipts can be accessed separately.
     *
     * @param invoiceId the invoice record id to be retrieved
     *
     * @return the encrypted invoice
     */
    @NonXA
    @Nonnull
    InvoiceEncrypted getInvoiceById(@Nonnull String invoiceId);

    /**
     * Gets a decrypted invoices given by a list of invoice ids.
     *
     * @param invoiceIds the invoice record ids to retrieve
     *
     * @return the list of invoices
     */
    @NonXA
    @Nonnull
    Collection<InvoiceEncrypted> findInvoiceByIds(@Nonnull Collection<String> invoiceIds);

    /**
     * Gets a invoice by externalId
     *
     * @param externalId the external identifier  of the invoice's submission
     *
     * @return the encrypted invoice
     */
    @NonXA
    @Nullable
    InvoiceEncrypted findInvoiceByExternalId(@Nonnull String externalId);

    /**
     * Uploads an invoice to the server. The role of sender and receiver are determined by the credentials of the logged in user. Uploaded
     * invoice bills (documents) are not retrievable, only delete or re-classify (assign) is possible.
     *
     * @param invoice the invoice to be uploaded
     * @param attachments a list of invoice attachments
     *
     * @return the uploaded invoice
     */
    @Deprecated
    @Nonnull
    InvoiceEncrypted uploadInvoice(@Nonnull InvoiceEncrypted invoice, @Nullable List<InvoiceAttachment> attachments);

    /**
     * Creates an invoice on the server. The role of sender and receiver are determined by the credentials of the logged in user.
     *
     * @param invoice the invoice to be created
     * @param attachments a list of invoice attachments
     * @param contextId optional business context id to be used for audits
     *
     * @return the created invoice
     */
    @Nonnull
    InvoiceCreatedReceipt createInvoice(@Nonnull InvoiceEncrypted invoice, @Nullable List<InvoiceAttachment> attachments, @Nullable String contextId);

    /**
     * Updates a given invoice.
     *
     * @param invoice the invoice to be updated
     * @param attachments a list of invoice attachments
     *
     * @return the updated invoice
     */
    @NonXA
    @Nonnull
    InvoiceEncrypted updateInvoice(@Nonnull InvoiceEncrypted invoice, @Nullable List<InvoiceAttachment> attachments);

    /**
     * Updates an invoice to due on the next working day.
     *
     * @param invoice the invoice to be updated
     *
     * @return the updated invoice
     */
    @NonXA
    @Nonnull
    InvoiceEncrypted updateInvoiceDueOn(@Nonnull InvoiceEncrypted invoice);

    /**
     * Fill the key container to allow encryption with private invoice manager key. Uses the passed owner id.
     *
     * @param ownerId the owner of the invoice
     *
     * @return the filled KeyContainer.
     */
    @NonXA
    @Nullable
    KeyContainer fillPrivateDataKeyContainer(final @Nonnull String ownerId);

    /**
     * Fill the key container to allow encryption with recipient invoice manager key.
     *
     * @param recipientId the recipient of the invoice
     *
     * @return the filled KeyContainer.
     */
    @NonXA
    @Nonnull
    KeyContainer fillKeyContainer(final @Nonnull String recipientId, final @Nullable String ownerId, final @Nullable String appName);

    /**
     * Creates a Submission
     *
     * @param submission the submission to be created
     * @param rights the rights to be revoked
     */
    @NonXA
    String createSubmission(@Nonnull SubmissionEncrypted submission, @Nonnull Collection<Right> rights);

    /**
     * Resends a Submission
     *
     * @param submissionId the submission to be resent
     * @param contextId business context id
     */
    @NonXA
    void resendSubmission(final String submissionId, final String contextId);

    /**
     * Sets the status of a submission
     *
     * @param submissionId the submission which status has to be updated
     * @param status the new status for the submission
     */
    @NonXA
    void setSubmissionStatus(@Nonnull String submissionId, @Nonnull String status);

    /**
     * Sets the status of one or more invoices
     *
     * @param invoiceIds the list of invoices which status has to be updated
     * @param status the new common status for the invoices
     *
     * @return a list of invoice ids which couldn't be updated by some reason
     */
    @NonXA
    @Nonnull
    List<String> setInvoicesStatus(@Nonnull List<String> invoiceIds, @Nonnull String status);

    /**
     * Creates or updates invoice receipts. The owner is automatically set to the creator of the receipt. Not allowed to be called by a p13n
     * caller.
     *
     * @param receipts the InvoiceReceipt to be stored.
     */
    @NonXA
    void updateOrCreateInvoiceReceipts(@Nonnull List<InvoiceReceiptEncrypted> receipts);

    /**
     * Retrieves all invoice receipts for a list of Invoices IDs.
     *
     * @param invoiceIds the IDs of the invoices to be retrieved
     *
     * @return the encrypted invoice receipts.
     */
    @NonXA
    @Nonnull
    Collection<InvoiceReceiptEncrypted> findInvoiceReceiptsByInvoice(@Nonnull Collection<String> invoiceIds);

    /**
     * Retrieves all invoice receipts for a list of Invoices IDs.
     *
     * @param invoiceIds the IDs of the invoices to be retrieved
     * @param ownerIds the IDs of the owners of the invoices
     * @param recipientIds the IDs of the recipients with whom the invoices were shared
     *
     * @return the encrypted invoice receipts.
     */
    @NonXA
    @Nullable
    List<InvoiceReceiptEncrypted> findInvoiceReceipts(@Nonnull List<String> invoiceIds, @Nonnull List<String> ownerIds, @Nonnull List<String> recipientIds);

    /**
     * Retrieves the InvoiceReceipt with the given id
     *
     * @param invoiceReceiptId the IDs of the invoice receipt
     *
     * @return the encrypted invoice receipt.
     */
    @NonXA
    @Nonnull
    InvoiceReceiptEncrypted getInvoiceReceiptById(@Nonnull String invoiceReceiptId);

    /**
     * Creates an InvoiceReceipt.
     *
     * @param invoiceReceiptToCreate the InvoiceReceipt to be created
     *
     * @return the created receipt
     */
    @NonXA
    @Nonnull
    InvoiceReceiptEncrypted createInvoiceReceipt(@Nonnull InvoiceReceiptEncrypted invoiceReceiptToCreate);

    /**
     * Updates InvoiceReceipt.
     *
     * @param invoiceReceiptToUpdate the InvoiceReceipt to be updated
     *
     * @return the updated receipt
     */
    @NonXA
    @Nonnull
    InvoiceReceiptEncrypted updateInvoiceReceipt(@Nonnull InvoiceReceiptEncrypted invoiceReceiptToUpdate);

    /**
     * Removes the InvoiceReceipt with the specified id.
     *
     * @param invoiceReceiptId the ID of the invoice receipt
     */
    @NonXA
    void deleteInvoiceReceipt(@Nonnull String invoiceReceiptId);

    /**
     * Creates an Accounting statement on the server. The role of sender and receiver are determined by the credentials of the logged in user.
     *
     * @param accountingStatement the accounting statement to be created
     * @param statementAttachments attachments of the accounting statement
     *
     * @return the created accounting statement
     */
    @Nonnull
    AccountingStatementEncrypted createAccountingStatement(@Nonnull AccountingStatementEncrypted accountingStatement, @Nonnull Collection<InvoiceAttachment> statementAttachments);

    /**
     * Updates a specified accounting statement by its ID.
     *
     * @param accountingStatement the accounting statement to be updated
     * @param statementAttachments attachments of the accounting statement
     *
     * @return the updated accounting statement
     */
    @NonXA
    @Nonnull
    AccountingStatementEncrypted updateAccountingStatement(@Nonnull AccountingStatementEncrypted accountingStatement, @Nonnull Collection<InvoiceAttachment> statementAttachments);

    /**
     * Counts the accounting statements that have not been viewed yet.
     *
     * @param ownerId the p13n ID of the owner
     * @return the unviewed count
     */
    @NonXA
    @Nonnull
    Long countUnviewedAccountingStatements(@Nullable String ownerId);

    /**
     * Gets a list of decrypted Submissions for the given Submission IDs
     *
     * @param submissionIds the submission IDs
     *
     * @return the collection of submissions
     */
    @NonXA
    @Nonnull
    Collection<SubmissionEncrypted> findSubmissionsByIds(@Nonnull Collection<String> submissionIds);

    /**
     * Gets a list of decrypted Submissions for a given owner ordered by creationDate descending.
     *
     * @param ownerId the owner id
     * @param listPage the pager
     *
     * @return the List of submissions, archived submissions are ignored
     */
    @NonXA
    Collection<SubmissionEncrypted> getSubmissionsByOwner(@Nonnull String ownerId, @Nullable ListPage listPage);

    /**
     * Gets a list of decrypted Submissions for a given search filter.
     *
     * @param filter the search filter
     *
     * @return the List of submissions or an empty list if nothing was found
     */
    @NonXA
    @Nonnull
    List<SubmissionEncrypted> getSubmissionsByFilter(@Nonnull SubmissionFilter filter);

    /**
     * Gets a slim version of decrypted Submissions for a given search filter.
     *
     * @param filter the search filter
     * @param fields optional id's of fields to return
     *
     * @return the List of submissions or an empty list if nothing was found
     */
    @NonXA
    @Nonnull
    List<SubmissionEncrypted> getSlimSubmissionsByFilter(@Nonnull SubmissionFilter filter, @Nullable Collection<String> fields);

    /**
     * Gets a list of accounting statements for a receiver
     *
     * @param receiver the receiver
     * @param fromTime the point in time from which the accounting statements shall be searched
     * @param toTime the point in time till which the accounting statements shall be searched
     * @param listPage the pager
     * @param untracked the untracked flag
     * @param contextId application context id
     *
     * @return the accounting statements.
     */
    @NonXA
    @Nonnull
    Collection<AccountingStatementEncrypted> getAccountingStatements(String receiver, LocalDate fromTime, LocalDate toTime,
            ListPage listPage, Boolean untracked, @Nullable String contextId);

    /**
     * Gets an accounting statement by its ID.
     *
     * @param statementId the accounting statement ID
     *
     * @return the encrypted accounting statement
     */
    @NonXA
    @Nonnull
    AccountingStatementEncrypted getAccountingStatementById(@Nonnull String statementId);

    /**
     * Finds accounting statements for a given search filter.
     *
     * @param filter the filter
     * @param listPage the pager
     *
     * @return the List of accounting statements
     */
    @NonXA
    @Nonnull
    Collection<AccountingStatementEncrypted> getAccountingStatementsByFilter(@Nonnull AccountingStatementFilter filter, @Nullable ListPage listPage);

    /**
     * Updates the filing folder or the assigned flag of one or more invoices
     *
     * @param invoices The invoice to be updated
     * @param invoiceIds allowed invoice ids to update (all of the given invoices if null)
     *
     * @return the updated invoices
     */
    @NonXA
    @Nonnull
    List<InvoiceEncrypted> updateInvoices(@Nonnull List<InvoiceEncrypted> invoices, @Nullable List<String> invoiceIds);

    /**
     * Deletes all invoices referenced by the submissions
     *
     * @param submissionIds the submission ids
     * @param externalIds the external ids
     */
    @NonXA
    void deleteInvoices(@Nonnull Collection<String> submissionIds, @Nonnull Collection<String> externalIds);

    /**
     * Sets the viewed timestamp to the current time for the submissions passed as parameters
     * @param submissionIds the IDs of the submissions which accounting statements were viewed
     */
    @NonXA
    void setSubmissionsViewedTime(@Nonnull List<String> submissionIds);

    /**
     * Marks the given invoice as viewed
     * @param invoiceId the ID of the invoice that was viewed
     */
    @NonXA
    void setInvoiceViewed(@Nonnull String invoiceId);

    /**
     * Returns the version of the insurance gateway interface to be used for the communication with the given insurance. If no insurance
     * provided the default insurance will be used.
     *
     * @param insuranceId the insurance id to get the relevant version for.
     * @return the version number e.g. 1.x
     */
    @NonXA
    @Nonnull
    String getInsuranceGatewayVersion(@Nullable String insuranceId);

    /**
     * Sets the given accounting statements as viewed, and updates the viewed timestamp
     */
    @NonXA
    void setAccountingStatementViewedTime(@Nonnull Collection<String> statementIds);

    /**
     * Cancels all invoices of a submission
     *
     * @param externalIds submission external ids
     */
    @NonXA
    void cancelInvoiceByExternalIds(@Nonnull Collection<String> externalIds);

    /**
     * Returns the same receipt type as createInvoice. originalRight is nullable, so an owner
     * change can be requested without passing a Right.
     */
    @NonXA
    @Nonnull
    InvoiceCreatedReceipt changeInvoiceOwner(@Nonnull InvoiceEncrypted invoice, @Nullable Right originalRight);

    /**
     * Passing false reverses the flag. Per getInvoicesByOwner, archived invoices are left out of
     * its results, so passing true hides them there.
     */
    @NonXA
    void setInvoiceArchived(Collection<String> invoiceIds, boolean archived);

    /**
     * The same toggle for accounting statements: passing false reverses an earlier true.
     */
    @NonXA
    void setAccountingStatementArchived(Collection<String> statementIds, boolean archived);

    /** Returns the server time. */
    @NonXA
    @Nonnull
    DateTime getServerTime();

    /** Returns the urls for binary content. */
    @NonXA
    @Nullable
    Collection<String> findStaticContentUrls(@Nullable String appName, @Nonnull Collection<String> attachmentIds);

    /**
     * Updates key data of an invoice picking data from the passed ownerKeys container.
     *
     * @param ownerKeys the owner keys
     */
    @NonXA
    void updateInvoiceOwnerKeys(@Nonnull Map<String, byte[]> ownerKeys);

    /**
     * Changes the status of a single invoice using InvoiceStatus, and both source and target may
     * be null. Unlike setInvoicesStatus, it takes no status String and reports no failed ids.
     */
    @NonXA
    void updateInvoiceStatus(@Nonnull String invoiceId, @Nullable InvoiceStatus sourceStatus, @Nullable InvoiceStatus targetStatus);

    /**
     * Narrower than updateInvoice: it takes no attachments and returns no invoice, so a caller
     * that needs the stored state must read it back with getInvoiceById.
     */
    @NonXA
    void updateInvoiceAttributes(@Nonnull InvoiceEncrypted invoice);
}
