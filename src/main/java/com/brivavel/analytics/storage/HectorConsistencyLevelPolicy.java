/*
 * Maps Hector operation types to consistency levels that are fixed at construction. Reads and
 * writes take their given levels. Metadata reads and writes take theirs, or QUORUM through the
 * two-argument constructor. Any other operation type gets QUORUM.
 */
package com.brivavel.analytics.storage;

import me.prettyprint.cassandra.service.OperationType;
import me.prettyprint.hector.api.ConsistencyLevelPolicy;
import me.prettyprint.hector.api.HConsistencyLevel;

public class HectorConsistencyLevelPolicy implements ConsistencyLevelPolicy {

	private final HConsistencyLevel consistencyLevelRead;
	private final HConsistencyLevel consistencyLevelWrite;
	private final HConsistencyLevel consistencyLevelMetaRead;
	private final HConsistencyLevel consistencyLevelMetaWrite;
	/**
	 * The fallback both for metadata levels in the short constructor and for operation types not
	 * matched in get.
	 */
	private static final HConsistencyLevel consistencyLevelDefault = HConsistencyLevel.QUORUM;

	public HectorConsistencyLevelPolicy(HConsistencyLevel consistencyLevelRead, HConsistencyLevel consistencyLevelWrite) {
		this(consistencyLevelRead, consistencyLevelWrite, consistencyLevelDefault, consistencyLevelDefault);
	}
	
	public HectorConsistencyLevelPolicy(HConsistencyLevel consistencyLevelRead, HConsistencyLevel consistencyLevelWrite, HConsistencyLevel consistencyLevelMetaRead, HConsistencyLevel consistencyLevelMetaWrite) {
		this.consistencyLevelRead = consistencyLevelRead;
		this.consistencyLevelWrite = consistencyLevelWrite;
		this.consistencyLevelMetaRead = consistencyLevelMetaRead;
		this.consistencyLevelMetaWrite = consistencyLevelMetaWrite;
	}

	@Override
	public HConsistencyLevel get(OperationType op) {
		switch (op) {
		case READ:
			return consistencyLevelRead;
		case WRITE:
			return consistencyLevelWrite;
		case META_READ:
			return consistencyLevelMetaRead;
		case META_WRITE:
			return consistencyLevelMetaWrite;
		// Used for any operation type other than the four above.
		default:
			return consistencyLevelDefault;
		}
	}

	/**
	 * The column family name is ignored, so every column family gets the same levels.
	 */
	public HConsistencyLevel get(OperationType op, String cfName) {
		return get(op);
	}

	@Override
	public String toString() {
		return "HectorConsistencyLevelPolicy [consistencyLevelRead=" + consistencyLevelRead + ", consistencyLevelWrite=" + consistencyLevelWrite
				+ ", consistencyLevelMetaRead=" + consistencyLevelMetaRead + ", consistencyLevelMetaWrite=" + consistencyLevelMetaWrite + "]";
	}

}
