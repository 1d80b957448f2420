package com.jalmenex.life.invoice.service;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The one embedded container of the test run, and its services as seen by a logged-in user.
 */
final class Services {

    private static final EJBContainer CONTAINER = EJBContainer.createEJBContainer();

    private Services() {
    }

    static <T> T as(String user, Class<T> service) throws NamingException {
        Properties properties = new Properties();
        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.setProperty(Context.SECURITY_PRINCIPAL, user);
        properties.setProperty(Context.SECURITY_CREDENTIALS, user);
        return service.cast(new InitialContext(properties).lookup(service.getSimpleName() + "BeanRemote"));
    }
}
