/*
 * Base for deferred references: resolve first fetches the referee through the factory by refValue,
 * stores it as value, then calls the subclass's flip to write value into its owner. A missing
 * referee is only logged at debug level, which leaves value null and hasValue false, and flip
 * still runs.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import org.apache.log4j.Logger;

public abstract class AbstractRefResolver implements IDharmaRefResolver {
	protected Object value;
	protected Object refValue;
	/**
	 * Set only by setValue, which rejects null, so true means value is non-null.
	 */
	protected boolean hasValue = false;

	protected static final Logger _log = Logger.getLogger(AbstractRefResolver.class);

	protected abstract void flip();

	public void fetchValue(ResolverFactory resolverFactory) {
		Object referee = resolverFactory.resolveRefXObject(refValue);
		if (referee == null) {
			noRefFound();
		} else {
			setValue(referee);
		}
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		if (value == null) {
			throw new DharmaException(Dharma.msg("Dharma.repo.resolvers.AbstractRefResolver.NullResolverError")); // referant
																													// or
			// referte
			// shouldn't
			// be
			// null
		}
		this.value = value;
		hasValue = true;
	}

	public void resolve(ResolverFactory resovlerFactory) {
		// flip must come after fetchValue, since it writes whatever value holds.
		fetchValue(resovlerFactory);
		flip();
	}

	public boolean hasValue() {
		return hasValue;
	}

	protected void noValueSet() {
		_log.error("No value set for resolver: " + this);
	}

	protected void noRefFound() {
		_log.debug("No object found for ref: " + this);
	}

	@Override
	public String toString() {
		return String.format("AbstractRefResolver { ref=%s; value=%s }", refValue, value);
	}

}
