/*
 * Stand-in for the Bukkit configuration API (part of the stand-in server in stubs/): the exception
 * thrown when configuration text (YAML) cannot be read as a configuration.
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
