/*
 * Paging window for InvoiceServiceBean.page: entries to skip, then at most max when it is
 * positive.
 */
package com.jalmenex.life.common.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ListPage implements Serializable {

    private int first;
    private int max;
}
