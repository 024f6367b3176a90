/*
 * Keys of the system variables, held in the pool under "sys" with their lower-case names.
 */
package kd.ai.nova.dflow.variable;

public enum SystemVariableKey {
    QUERY,
    USER
}
