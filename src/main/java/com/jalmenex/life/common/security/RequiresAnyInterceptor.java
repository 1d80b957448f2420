/*
 * Runs before each intercepted call and collects the target's runtime class plus the interfaces
 * that class directly declares, then reads RequiresAny from each of them. Each annotated type is
 * checked on its own, so when several carry the annotation the caller needs one listed role from
 * every one of them. The first type that fails aborts the call with EJBAccessException, and
 * proceed is reached only when all checks pass.
 */
package com.jalmenex.life.common.security;

import com.jalmenex.life.common.security.annotations.RequiresAny;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.ejb.EJBAccessException;
import javax.ejb.SessionContext;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Refuses a call to a bean whose class or interfaces carry {@link RequiresAny} when the caller is in none of its roles.
 */
public class RequiresAnyInterceptor {

    @Resource
    private SessionContext context;

    @AroundInvoke
    public Object checkRoles(InvocationContext invocation) throws Exception {
        Class<?> beanClass = invocation.getTarget().getClass();
        for (Class<?> type : Stream.concat(Stream.of(beanClass), Arrays.stream(beanClass.getInterfaces())).toArray(Class<?>[]::new)) {
            RequiresAny requiresAny = type.getAnnotation(RequiresAny.class);
            // An empty role list makes noneMatch true, so an annotation like that refuses every
            // caller.
            if (requiresAny != null && Arrays.stream(requiresAny.value()).noneMatch(context::isCallerInRole)) {
                throw new EJBAccessException("Caller has none of the roles " + Arrays.toString(requiresAny.value()));
            }
        }
        return invocation.proceed();
    }
}
