/*
 * Declares an empty class with no fields or methods.
 */
package uk.co.zalredex.blueunlock;

public class BlueUnlockAction {

}
