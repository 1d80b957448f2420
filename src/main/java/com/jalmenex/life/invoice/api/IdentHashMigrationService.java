package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.security.annotations.RequiresAny;

import java.util.List;

import javax.ejb.Remote;

/**
 * Service for IdentHash migrations.
 *
 */
@Remote
@RequiresAny("invoice")
public interface IdentHashMigrationService {

    /**
     * Start IdentHash migration for the insurance of the caller.
     *
     * @param fileFormatVersion the version of the file format that shall be used.
     * @param ownerIds optional person ids for which to execute the migration. Restrict the number of ids and execute this method
     * multiple times in that case.
     * @param contextId the context id
     * @return The id of the job.
     */
    String startIdentHashMigration(Integer fileFormatVersion, List<String> ownerIds, String contextId);
}
