package com.bravetec.dharma.commons.cluster;

/**
 * ClusterMemberRASInfo - A class that aggregates information about a given VERTICA member.
 * 
 *
 */
public interface ReadOnlyClusterMemberRASInfo {

   
    /*
     * Returns the url of this cluster member
     * 
     * @return 
     */
    public String getUrl();

    
    /*
     * Returns the name of this cluster member
     */
      public String getName();

    /*
     * Returns the version of this cluster member 
     */
    public String getVersion();

    /*
     * Returns the platform for this RAS 
     */
    public String getPlatform();

    /*
     * Returns the type of this cluster member 
     */
    public String getType();

    /*
     * Returns the instance id for this cluster member 
     */
    public String getInstanceId();

    /**
     * Returns the ME association for this cluster member 
     */
    public String getUuid();

}
