/*
 * Stand-in for the GMF runtime's IOperation (the GMF runtime is not served in a usable form):
 * an operation that a service hands to its providers' policies.
 */
package org.eclipse.gmf.runtime.common.core.service;

public interface IOperation {
}
