package com.prirovan.connector.sdk.model.entity;

/**
 * Base of the entities that describe the parameters of a group of calls; T is the enum of their
 * entries.
 */
public class ManagerEntity<T extends Enum<T>> {

    /** The states an account, or a user's access to one service, can be set to. */
    public enum UserState {
        LOCKED,
        UNLOCKED,
        INACTIVE,
        ACTIVE
    }
}
