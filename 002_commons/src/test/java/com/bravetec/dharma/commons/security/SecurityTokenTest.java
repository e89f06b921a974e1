/*
 * Sends a DharmaSecurityToken through two round trips, the SecurityTokenHelper byte streams and
 * the Axis serializer and deserializer pair. After each trip it checks that the SID and the stored
 * values come back. It also checks how a value added with the true flag is stored inside the
 * token.
 */
package com.bravetec.dharma.commons.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravetec.dharma.commons.security.axis.SecurityTokenDeserializer;
import com.bravetec.dharma.commons.security.axis.SecurityTokenSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.junit.Test;

public class SecurityTokenTest {

    @Test
    public void tokenSurvivesStreamsAndAxis() throws Exception {
        DharmaSecurityToken token = new DharmaSecurityToken();
        byte[] secret = "s3cret".getBytes(StandardCharsets.UTF_8);
        token.addSecurityValue("password", secret, true);
        token.addSecurityValue("user", "joe".getBytes(StandardCharsets.UTF_8), false);
        token.addRawValue("raw", new byte[] {0, 7});
        byte[] stored = token.getRawValue("password");
        assertEquals(1, stored[0]);
        assertFalse(Arrays.equals(secret, Arrays.copyOfRange(stored, 1, stored.length)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SecurityTokenHelper.writeOut(token, out);
        DharmaSecurityToken read = new DharmaSecurityToken();
        SecurityTokenHelper.readIn(read, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(token.getSID().toString(), read.getSID().toString());
        // The helper returns a String, and for the flagged value it gives back the original
        // "s3cret".
        assertEquals("s3cret", SecurityTokenHelper.getSecurityValue(read, "password"));
        assertEquals("joe", SecurityTokenHelper.getSecurityValue(read, "user"));
        assertArrayEquals(new byte[] {7}, read.getSecurityValue("raw"));

        StringWriter xml = new StringWriter();
        SerializationContext context = new SerializationContext(xml);
        // Pretty printing stays off so the XML sits on one line, because the regex below uses "."
        // without DOTALL and cannot cross a newline.
        context.setPretty(false);
        new SecurityTokenSerializer().serialize(new QName("token"), null, token, context);
        // The regex cuts everything up to and including the opening token tag and everything from
        // the closing tag onward. For "<token a=\"x\">BODY</token>" this leaves only "BODY", the
        // text that makeValue parses.
        String text = xml.toString().replaceAll("^.*<token[^>]*>|</token>.*$", "");
        ISecurityToken back = (ISecurityToken) new SecurityTokenDeserializer(DharmaSecurityToken.class, new QName("token"))
                .makeValue(text);
        assertEquals(token.getSID().toString(), back.getSID().toString());
        assertEquals("s3cret", SecurityTokenHelper.getSecurityValue(back, "password"));
    }
}
