/*
 * Stand-in for the GMF runtime's IProviderPolicy: decides whether a provider takes part in an
 * operation.
 */
package org.eclipse.gmf.runtime.common.core.service;

public interface IProviderPolicy {

	boolean provides(IOperation operation);
}
