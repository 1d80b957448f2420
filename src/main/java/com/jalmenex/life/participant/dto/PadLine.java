package com.jalmenex.life.participant.dto;

import com.jalmenex.life.shared.cdm.Person;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * The pad lines of the ident hash: each version salts the hash with its own pad text.
 */
@RequiredArgsConstructor
public enum PadLine {
    V1(1, "|life-padline-1"),
    V2(2, "|life-padline-2");

    private final int version;
    private final String padText;

    @Nonnull
    public static PadLine latest() {
        return values()[values().length - 1];
    }

    @Nonnull
    public static PadLine of(int version) {
        for (PadLine padLine : values()) {
            if (padLine.version == version) {
                return padLine;
            }
        }
        throw new IllegalArgumentException("Unknown pad line version " + version);
    }

    /** Calculates the ident hash: SHA-256, hex, of {@code LASTNAME|FIRSTNAME|yyyyMMdd} of the person and the second person, and the pad text. */
    @Nonnull
    @SneakyThrows
    public String identHash(@Nonnull Person person, @Nullable Person second) {
        String text = line(person) + (second == null ? "" : "|" + line(second)) + padText;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    private static String line(Person person) {
        return (person.getLastName().trim() + "|" + person.getFirstName().trim() + "|" + person.getBirthDate().toString("yyyyMMdd")).toUpperCase();
    }
}
