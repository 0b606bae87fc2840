package net.lanmenex.common.bean;

import java.io.Serializable;

/**
 * The legal entity of the user's employer, as the login answer carries it.
 */
public class Entity implements Serializable {
}
