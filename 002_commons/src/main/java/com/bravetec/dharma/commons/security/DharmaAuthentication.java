/*
 * Pairs an acegi Authentication with the user's groups. The name comes from the wrapped
 * authentication, and the administrator and promoter checks pass when any group's Capabilities has
 * the matching bit. auth is package-visible so that code in this package can read the wrapped
 * details and credentials.
 */
package com.bravetec.dharma.commons.security;

import java.io.Serializable;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

/**
 * An acegi authentication together with the user's groups.
 */
public class DharmaAuthentication implements IDharmaAuthentication, Serializable {

    private static final long serialVersionUID = 1L;

    final Authentication auth;
    private final IGroup[] groups;

    public DharmaAuthentication(Authentication auth, IGroup[] groups) {
        this.auth = auth;
        this.groups = groups;
    }

    public IGroup[] getGroups() {
        return groups;
    }

    public String getQName() {
        return auth.getName();
    }

    public boolean isAdministrator() {
        return hasCapability(Capabilities.CAPABILITY.ADMINISTER);
    }

    public boolean isPromoter() {
        return hasCapability(Capabilities.CAPABILITY.PROMOTE);
    }

    /**
     * A copy with the same name and groups that carries no credentials.
     */
    public DharmaAuthentication getSafeCopy() {
        // The copy's token is built with a null password and shares the same groups array rather
        // than copying it.
        return new DharmaAuthentication(new UsernamePasswordAuthenticationToken(getQName(), null), groups);
    }

    private boolean hasCapability(Capabilities.CAPABILITY capability) {
        if (groups != null) {
            for (IGroup group : groups) {
                // Null groups and groups without capabilities are skipped, so a null or empty
                // array means no capability at all.
                if (group != null && group.getCapabilities() != null && group.getCapabilities().hasCapability(capability)) {
                    return true;
                }
            }
        }
        return false;
    }
}
