/*
 * Declares an empty public class that holds no state and defines no behavior.
 */
package com.ralvalor.ngn.manager;

public class ConfigureManager {

}
