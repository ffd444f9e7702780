/*
 * Declares an empty internal class with no members or behavior.
 */
package co.ab180.airbridge.internal

internal class EmptyHolder
