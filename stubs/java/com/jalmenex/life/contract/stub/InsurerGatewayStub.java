/*
 * Each gateway call only builds its name plus the Arrays.toString of its arguments, logs that line
 * and appends it to the static REQUESTS list, which nothing in this class ever clears.
 */
package com.jalmenex.life.contract.stub;

import com.jalmenex.life.contract.api.InsurerGateway;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.ejb.Singleton;

import org.joda.time.LocalDate;

/**
 * Stand-in for the insurer's own system: it logs each request and keeps it in {@link #REQUESTS}.
 */
@Singleton
public class InsurerGatewayStub implements InsurerGateway {

    /** The requests received, each as its name and arguments. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static final Logger LOGGER = Logger.getLogger(InsurerGatewayStub.class.getName());

    @Override
    public void enroll(String insuranceId, String insuredPersonId, String contextId) {
        receive("enroll", insuranceId, insuredPersonId, contextId);
    }

    @Override
    public void resign(String insuranceId, String insuredPersonId, String contextId) {
        receive("resign", insuranceId, insuredPersonId, contextId);
    }

    @Override
    public void requestInsuredPersonData(String insuranceId, String insuredPersonId, String contextId, boolean forceUpdate) {
        receive("requestInsuredPersonData", insuranceId, insuredPersonId, contextId, forceUpdate);
    }

    @Override
    public void requestMedicationData(String insuranceId, String insuredPersonId, LocalDate from, LocalDate to, String contextId) {
        receive("requestMedicationData", insuranceId, insuredPersonId, from, to, contextId);
    }

    @Override
    public void sendActivationCodeLetter(String insuranceId, String contractNumber, String ownerId, String address) {
        receive("sendActivationCodeLetter", insuranceId, contractNumber, ownerId, address);
    }

    @Override
    public void terminateModules(String insuranceId, String insuredPersonId, Collection<String> moduleIds) {
        receive("terminateModules", insuranceId, insuredPersonId, moduleIds);
    }

    private static void receive(String request, Object... arguments) {
        String line = request + " " + Arrays.toString(arguments);
        LOGGER.info("Insurer request: " + line);
        REQUESTS.add(line);
    }
}
