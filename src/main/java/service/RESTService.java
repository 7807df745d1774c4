/*
 * Abstract base class with no members and no behaviour of its own.
 */
package service;

public abstract class RESTService {
}
