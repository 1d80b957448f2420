/*
 * Boots an embedded EJB container with the OpenEJB remotable property switched on, then joins the
 * current thread, which blocks forever and keeps the process alive.
 */
package com.jalmenex.life.invoice;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

public final class InvoiceServer {

    public static void main(String[] args) throws InterruptedException {
        Properties properties = new Properties();
        properties.setProperty("openejb.embedded.remotable", "true");
        EJBContainer.createEJBContainer(properties);
        Thread.currentThread().join();
    }
}
