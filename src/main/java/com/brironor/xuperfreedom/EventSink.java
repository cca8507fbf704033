/*
 * Declares no methods; implementing it adds no obligations.
 */
package com.brironor.xuperfreedom;

public interface EventSink {
}
