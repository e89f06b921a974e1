/*
 * Holds the host, port and protocol of a central HTTP server for subclasses that build requests to
 * it. The values come either from deployment properties or from direct arguments. Both
 * constructors reject a blank value with an IllegalArgumentException built from localized message
 * keys, so every constructed instance has all three fields non-blank. The port stays a String;
 * ConfigDataService parses it on each request.
 */
package com.bravetec.dharma.commons.http.central;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class will provide base objects commonly used by HTTP services.
 * 
 */
public class CentralHttpService {

	/**
	 * The hostname where the operations orchestration server is located.
	 */
	public static final String REPAIRCENTRAL_HOST_PROP 
		= "dharma.repaircentral.host";

	/**
	 * The port where the operations orchestration server lives.
	 */
	public static final String REPAIRCENTRAL_PORT_PROP 
		= "dharma.repaircentral.port";
	
	/**
	 * The protocol used to communicate with pas server
	 */
	public static final String REPAIRCENTRAL_PROTO_PROP 
		= "dharma.repaircentral.proto";
	
	/**
	 * getClass() gives the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger _log = Logger.getLogger(getClass());

	protected String centralHost;
	protected String centralPort;
	protected String centralProto;

	/**
	 * A null Properties object fails before any lookup; a missing key gives null from getProperty
	 * and then meets the blank checks below.
	 */
	public CentralHttpService(Properties deployProps) {
		if (null == deployProps) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.http.central.CentralHttpService.NullPropertiesError"));
		}
		this.centralHost = deployProps
				.getProperty(CentralHttpService.REPAIRCENTRAL_HOST_PROP);
		this.centralPort = deployProps
				.getProperty(CentralHttpService.REPAIRCENTRAL_PORT_PROP);
		this.centralProto = deployProps
				.getProperty(CentralHttpService.REPAIRCENTRAL_PROTO_PROP);

		// Checks run in the order host, port, protocol, so only the first blank value is reported.
		if (StringUtils.isBlank(this.centralHost)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central"
								+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankHostError"));
		}
		if (StringUtils.isBlank(this.centralPort)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central" 
									+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankPortError"));
		}
		if (StringUtils.isBlank(this.centralProto)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central" 
									+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankProtocolError"));

		}
	}

	/**
	 * Applies the same three blank checks to the arguments directly.
	 */
	public CentralHttpService(String host, String port, String proto) {
		this.centralHost = host;
		this.centralPort = port;
		this.centralProto = proto;

		if (StringUtils.isBlank(this.centralHost)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central"
							+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankHostError"));
		}
		if (StringUtils.isBlank(this.centralPort)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central" 
							+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankPortError"));
		}
		if (StringUtils.isBlank(this.centralProto)) {
			throw new IllegalArgumentException(
					"Operations Orchestration Central" 
							+ Dharma.msg("Dharma.http.central.CentralHttpService.BlankProtocolError"));
		}
	}
}
