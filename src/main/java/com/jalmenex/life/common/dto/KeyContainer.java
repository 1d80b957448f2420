/*
 * Serializable holder and owner pair that carries a public key and an encrypted key as raw bytes.
 */
package com.jalmenex.life.common.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class KeyContainer implements Serializable {

    private String holderId;
    private String ownerId;
    private byte[] publicKey;
    private byte[] encryptedKey;
}
