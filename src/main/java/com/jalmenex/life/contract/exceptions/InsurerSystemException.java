package com.jalmenex.life.contract.exceptions;

import javax.ejb.ApplicationException;

/**
 * A request that the insurer side cannot handle, such as an unknown personal token or an insured person the token may not see.
 */
@ApplicationException
public class InsurerSystemException extends RuntimeException {

    public InsurerSystemException(String message) {
        super(message);
    }
}
