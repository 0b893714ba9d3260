// Stand-in for the doubango NGN instant-message event types: a message arrived.
package org.doubango.ngn.events;

public enum NgnMessagingEventTypes {
	INCOMING
}
