// Stand-in for the action server's extension API: reading inputs from an ActionRequest.
package com.bravetec.webservices.extensions.java.util;

import com.bravetec.webservices.extensions.java.types.ActionRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.security.auth.kerberos.KerberosTicket;

public class ActionRequestUtils {

    /** The input as text, or null when the request has no such input. */
    public static String resolveStringParam(ActionRequest request, String name) {
        Object value = request.get(name);
        return value == null ? null : value.toString();
    }

    /** The Kerberos tickets the "password" input carries (a ticket or a collection); none for a plain password. */
    public static Collection<KerberosTicket> collectKerberosTicketsFromPassword(ActionRequest request) {
        Object password = request.get("password");
        Collection<?> values = password instanceof Collection ? (Collection<?>) password
                : Collections.singleton(password);
        Collection<KerberosTicket> tickets = new ArrayList<KerberosTicket>();
        for (Object value : values) {
            if (value instanceof KerberosTicket) {
                tickets.add((KerberosTicket) value);
            }
        }
        return tickets;
    }
}
