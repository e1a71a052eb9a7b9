/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.norlarix.orderbook;

public final class Transactions$$ExternalSyntheticApiModelOutline0 {
}
