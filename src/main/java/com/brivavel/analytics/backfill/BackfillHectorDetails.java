/*
 * Builds the Hector pieces a backfill needs from a property set: the cluster, the metadata
 * keyspace's definition, a read/write consistency policy, a failover policy and an opened
 * keyspace. The constructor does all the work in a fixed order. It resolves the cluster, confirms
 * the keyspace exists, derives the two policies, and only then creates the keyspace that uses
 * them. The getters just hand out these prebuilt objects.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.server.ss.HectorKeyspaceDetails;
import com.brivavel.analytics.server.ss.HectorSchemaStorage;
import com.brivavel.analytics.server.ss.InstallationException;
import com.brivavel.analytics.storage.CassandraStorageBase;
import com.brivavel.analytics.storage.HectorConsistencyLevelPolicy;
import com.brivavel.analytics.storage.HectorStorage;
import com.brivavel.util.AProperties;

import me.prettyprint.cassandra.service.FailoverPolicy;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.exceptions.HectorException;
import me.prettyprint.hector.api.factory.HFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackfillHectorDetails {
    private static final Logger logger = LoggerFactory.getLogger(BackfillHectorDetails.class);

	private final Cluster cluster;
	private final Keyspace keyspace;
    
    private final HectorKeyspaceDetails hectorKsDetails;
    private final HectorConsistencyLevelPolicy clPolicy;
    /**
     * Not final because the constructor assigns it in both the try and the catch of the reflective
     * lookup.
     */
    private FailoverPolicy failoverPolicy;
    private final KeyspaceDefinition keyspaceDef;

    public BackfillHectorDetails(AProperties props) {
    	cluster  = HectorStorage.clusterFromProperties(props);
    	
        hectorKsDetails = new HectorKeyspaceDetails(props, HectorKeyspaceDetails.KeyspaceType.metaKeyspace);
        try {
	        // The existence check uses the same configured keyspace that is opened at the end.
	        keyspaceDef = cluster.describeKeyspace(hectorKsDetails.keyspaceName);
	
	        // A null description means the cluster has no keyspace by that name, so construction
	        // stops before any policy is built.
	        if (keyspaceDef == null)
	            throw new InstallationException("Could not find analytics keyspace: " + hectorKsDetails.keyspaceName);
        } catch (HectorException e) {
            // a failure to describe the keyspace is reported as a missing keyspace
            throw new InstallationException("Could not find analytics keyspace: " + hectorKsDetails.keyspaceName);
        }


        // Each level defaults to QUORUM and is mapped into Hector's HConsistencyLevel by enum
        // constant name, so a level whose name Hector lacks makes valueOf throw
        // IllegalArgumentException.
        clPolicy = new HectorConsistencyLevelPolicy(
                HConsistencyLevel.valueOf(CassandraStorageBase.getConsistency(props, "consistency_level_read", "QUORUM").name()),
                HConsistencyLevel.valueOf(CassandraStorageBase.getConsistency(props, "consistency_level_write", "QUORUM").name()));

        logger.info("Using consistency levels {}", clPolicy);

        // initialise the failover policy
        String failoverPolicyName = props.getProperty("failover_policy", "ON_FAIL_TRY_ALL_AVAILABLE");
        try {
            logger.info("Loading failover policy {}", failoverPolicyName);
            // Reads the public static FailoverPolicy field whose name equals the property, for
            // example the default ON_FAIL_TRY_ALL_AVAILABLE. get(null) works because the field is
            // static, and an unknown name or a field that is not a policy falls into the catch.
            failoverPolicy = (FailoverPolicy)FailoverPolicy.class.getField(failoverPolicyName).get(null);
        } catch (Exception e) {
            failoverPolicy = HectorSchemaStorage.DEFAULT_FAILOVER_POLICY_OBJECT;
            logger.warn("Unable to load failover policy {}", failoverPolicyName);
        }
        logger.info("Using failover policy ({},{})", failoverPolicy.numRetries, failoverPolicy.sleepBetweenHostsMilli);

        // Comes last because it needs both policies built above, and it opens the same keyspace
        // name whose existence was checked.
        keyspace = HFactory.createKeyspace(hectorKsDetails.keyspaceName, cluster, clPolicy, failoverPolicy);
    }
    
    public Cluster getCluster() {
    	return cluster;
    }

	public Keyspace getKeyspace() {
		return keyspace;
	}

	public HectorKeyspaceDetails getHectorKsDetails() {
		return hectorKsDetails;
	}

	public HectorConsistencyLevelPolicy getClPolicy() {
		return clPolicy;
	}

	public FailoverPolicy getFailoverPolicy() {
		return failoverPolicy;
	}

	public KeyspaceDefinition getKeyspaceDef() {
		return keyspaceDef;
	}
}
