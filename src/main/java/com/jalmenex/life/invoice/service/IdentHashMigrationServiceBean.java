/*
 * Writes a CSV file named after a fresh job id and returns that id once the file is on disk. The
 * file has one line per insured person of the calling insurance, holding the PadLine ident hash
 * and the owner id separated by a semicolon. The whole export runs within the call, before the id
 * is returned.
 */
package com.jalmenex.life.invoice.service;

import com.jalmenex.life.invoice.api.IdentHashMigrationService;
import com.jalmenex.life.participant.dto.PadLine;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import lombok.SneakyThrows;

@Stateless
public class IdentHashMigrationServiceBean extends AbstractServiceBean implements IdentHashMigrationService {

    @Override
    @SneakyThrows
    public String startIdentHashMigration(Integer fileFormatVersion, List<String> ownerIds, String contextId) {
        // A null format version means the latest PadLine.
        PadLine padLine = fileFormatVersion == null ? PadLine.latest() : PadLine.of(fileFormatVersion);
        List<String> lines = store.getInsuredPersons().values().stream()
                .filter(person -> caller().equals(person.getInsuranceId()) && person.getOwnerId() != null)
                .filter(person -> ownerIds == null || ownerIds.contains(person.getOwnerId()))
                .map(person -> padLine.identHash(person.getPerson(), null) + ";" + person.getOwnerId()).collect(Collectors.toList());
        String jobId = newId();
        // The directory comes from the identhash.export.dir setting, or else the JVM temp
        // directory. Files.write creates or truncates the file, and IO errors escape unchecked
        // through SneakyThrows.
        String directory = store.getSettings().getProperty("identhash.export.dir", System.getProperty("java.io.tmpdir"));
        Files.write(Paths.get(directory, jobId + ".csv"), lines);
        return jobId;
    }
}
