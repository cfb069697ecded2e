/*
 * Declares an empty domain class with no fields, methods or behaviour.
 */
package com.lorratro.domain;

public class Alert {
}
