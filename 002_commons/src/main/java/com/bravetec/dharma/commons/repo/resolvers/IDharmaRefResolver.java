/*
 * One deferred reference, completed by resolve using the given factory.
 */
package com.bravetec.dharma.commons.repo.resolvers;

public interface IDharmaRefResolver {
	public void resolve(ResolverFactory resovlerFactory);
}
