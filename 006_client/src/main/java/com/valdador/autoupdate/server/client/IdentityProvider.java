package com.valdador.autoupdate.server.client;

/**
 * Interface allowing to provide different strategies to fetch {@link Identity}.
 * Concrete methods to fetch {@link Identity} is implementation specific. 
 *
 */
public interface IdentityProvider {
    
    /**
     * Reads {@link Identity} using {@link IdentityProvider} specific implementation.
     * 
     * @return unique identifier used to identify instance when communicating with remote server.
     */
    Identity get();
    
}
