package com.bravetec.dharma.commons.security.krb5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Set;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * Kerberos helpers. A security token's "krb5tickets" value is the Base64 text of a serialized
 * Set of KerberosTicket.
 */
public class Krb5Utils
{
    @SuppressWarnings("unchecked")
    public static Set<KerberosTicket> parseKerberosTickets(String tickets)
            throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(tickets)));
        try
        {
            return (Set<KerberosTicket>) in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
