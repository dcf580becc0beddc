/*
 * Has only STREAM, so no other value of this type exists.
 */
package com.torlelor.cymbalsounds;

/** How the player gets a remote track. */
public enum PlayerType {
    STREAM
}
