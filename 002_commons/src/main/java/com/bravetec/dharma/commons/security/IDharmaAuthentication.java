package com.bravetec.dharma.commons.security;

/**
 * An authenticated user with its groups.
 */
public interface IDharmaAuthentication {

    IGroup[] getGroups();

    String getQName();

    boolean isAdministrator();

    boolean isPromoter();
}
