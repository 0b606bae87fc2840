/*
 * Interface for objects exposing an approval state and a numeric id.
 */
package net.lanmenex.common.bean;

public interface Approvable {
    ApprovalState getState();

    long getId();
}
