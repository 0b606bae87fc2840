/*
 * Three approval outcomes: approved, rejected, or still awaiting a decision.
 */
package net.lanmenex.common.bean;

public enum ApprovalState {
    APPROVED,
    REJECTED,
    WAITING_APPROVAL
}
