package com.bravetec.dharma.commons.cluster;

/**
 * ClusterService - The abstract interface that Dharma expects the CentralInfrastructure to implement
 */
public interface ClusterService {

    /**
     * =INTERNAL= Shutdown this Cluster Manager and, most importantly, unregister from the cluster
     * 
     * @throws ClusterServiceException
     */
    void shutdown() throws ClusterServiceException;

    /**
     * Return reference to {@link ClusterStatus} object - that contains an up to date list of all discovered members - including myself
     */
    ClusterStatus getStatus();
}
