/*
 * Holds proxy connection settings (host, port, user, password, type and extra headers) as a
 * repository object whose fields are mapped through annotations. The password is kept only in
 * encrypted form: both the constructor and setProxyPassword pass it through the default encryption
 * service from EncryptorFactory, and getPassword decrypts it on every read. The constructor turns
 * a null host or user into an empty string and starts with an empty header map.
 */
package com.bravetec.dharma.commons.http.axis;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.repo.AbstractDharmaObject;
import com.bravetec.dharma.commons.repo.IDharmaSerializer;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.MessageContext;
import org.dom4j.Element;

@DharmaClass(registeredName = "proxyInformation")
public class ProxyInformation extends AbstractDharmaObject {

	/**
	 * Header names for gateway realm, priority and load-balancer source; nothing in this class
	 * reads them.
	 */
	public static final String GATEWAY_REALM_HEADER = "X-OPSW-REALM";
	public static final String GATEWAY_PRIORITY_HEADER = "X-OPSW-PRIORITY";
	public static final String GATEWAY_LOAD_BALANCER_HEADER = "X-OPSW-LB-SOURCE";

	public enum ProxyType {
		NONE, OPSWARE_GATEWAY, GENERIC_PROXY,
	}

	/**
	 * Static map shared by every instance, keyed by an Axis MessageContext; no code in this class
	 * adds or removes entries.
	 */
	public final static Map<MessageContext, ProxyInformation> msgMap = new HashMap<MessageContext, ProxyInformation>();
	@DharmaAttribute(name = "proxyHost")
	@EntityAttribute
	protected String proxyHost;
	@DharmaAttribute(name = "proxyUser")
	@EntityAttribute
	protected String proxyUser;
	/**
	 * Holds the ciphertext returned by getEncryptedString, never the plain text that was passed
	 * in.
	 */
	@DharmaAttribute(name = "proxyPassword")
	@EntityAttribute
	protected String proxyPassword;
	@DharmaAttribute(name = "proxyPort")
	@EntityAttribute
	protected int proxyPort;
	@DharmaAttribute(name = "proxyType")
	@EntityAttribute
	protected ProxyType proxyType;
	/**
	 * Marked for deep copy, so a copied object gets its own header entries.
	 */
	@DharmaAttribute(name = "proxyHeaders")
	@ToMany(copyType = "deep")
	protected Map<String, String> proxyHeaders;

	/**
	 * Empty body: this hook and writeObject leave the object and the element unchanged.
	 */
	public void readObject(final IDharmaSerializer serializer,
			final Element command) {
	}

	public void writeObject(final IDharmaSerializer serializer,
			final Element parent) {
	}

	/**
	 * Defaults are an empty host and user, port 0 and type NONE.
	 */
	public ProxyInformation() {
		this(null, null, null, 0, ProxyType.NONE);
	}

	/**
	 * Host and user are normalized before the password is encrypted; the header map is created
	 * last, so a constructed object never has null headers.
	 */
	public ProxyInformation(final String target, final String user,
			final String password, final int port, final ProxyType type) {
		proxyHost = target == null ? "" : target;
		proxyUser = user == null ? "" : user;
		proxyPort = port;
		proxyType = type;
		setProxyPassword(password);
		proxyHeaders = new HashMap<String, String>();
	}

	public String getHost() {
		return proxyHost;
	}

	public String getPassword() {
		return getEncryptionService().decrypt(proxyPassword);
	}

	public String getUser() {
		return proxyUser;
	}

	public int getPort() {
		return proxyPort;
	}

	public ProxyType getType() {
		return proxyType;
	}

	/**
	 * Stores the value as given: unlike the constructor, a null host is not replaced with an empty
	 * string.
	 */
	public void setProxyHost(final String host) {
		proxyHost = host;
	}

	public void setProxyUser(final String user) {
		proxyUser = user;
	}

	public void setProxyPassword(final String password) {
		proxyPassword = getEncryptedString(password);
	}

	/**
	 * Encrypts the given text with the default encryption service.
	 */
	public static String getEncryptedString(final String plainText) {
		return getEncryptionService().encrypt(plainText);
	}

	public void setProxyPort(final int port) {
		proxyPort = port;
	}

	public void setProxyType(final ProxyType type) {
		proxyType = type;
	}

	public Map<String, String> getHeaders() {
		return proxyHeaders;
	}

	/**
	 * The password shown is the stored encrypted field, not the decrypted value.
	 */
	public String toString() {
		return "Type: " + proxyType.toString() + " Host: " + proxyHost
				+ " Port: " + proxyPort + " Username: " + proxyUser
				+ " Password: " + proxyPassword;
	}

	/**
	 * Get an instance of the default encryption service.
	 */
	static private IEncryptionService getEncryptionService() {
		final IEncryptionService encryptionServ = EncryptorFactory
				.getDefaultEncryptionServ();
		return encryptionServ;
	}
	
	/**
	 * Equal only when type, port, host, encrypted password, user and the header maps all match;
	 * the string fields are compared null-safely.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof ProxyInformation)) {
			return false;
		} else {

			ProxyInformation p = (ProxyInformation) o;
			if (p == null || p.proxyType != this.proxyType
					|| p.proxyPort != this.proxyPort
					|| !(p.proxyHost == this.proxyHost || p.proxyHost != null
							&& p.proxyHost.equals(this.proxyHost))
					|| !(p.proxyPassword == this.proxyPassword || p.proxyPassword != null
							&& p.proxyPassword.equals(this.proxyPassword))
					|| !(p.proxyUser == this.proxyUser || p.proxyUser != null
							&& p.proxyUser.equals(this.proxyUser))
					|| !p.proxyHeaders.equals(this.proxyHeaders))
				return false;
		}

		return true;
	}
}
